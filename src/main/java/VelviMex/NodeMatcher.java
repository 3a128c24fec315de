package VelviMex;

/**
 * Picks expression nodes of a tree and gives their replacements; the parent is the node the
 * expression is an operand of (or null). Implementations name the replacing method replace or
 * rewrite; each calls the other by default.
 */
interface NodeMatcher
{
	boolean matches(Expression expression, Expression parent);

	/**
	 * An implementation must override replace or rewrite; overriding neither makes each call the
	 * other until the stack overflows.
	 */
	default Expression replace(Expression expression, Expression parent)
	{
		return rewrite(expression, parent);
	}

	default Expression rewrite(Expression expression, Expression parent)
	{
		return replace(expression, parent);
	}
}
