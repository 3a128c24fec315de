package VelviMex;

import java.util.List;

/**
 * Runs function rewriters ({@link ValueResolver}s) over every expression of a statement, operands
 * first; each resolver that accepts a node replaces it, in list order.
 */
class ResolverVisitor extends QueryTransformer
{
	private final List<ValueResolver> resolvers;
	private final Resolution resolution;

	public ResolverVisitor(List<ValueResolver> resolvers, Resolution resolution)
	{
		this.resolvers = resolvers;
		this.resolution = resolution;
	}

	public void visit(DmlStatement statement) throws Exception
	{
		transform(statement);
	}

	@Override
	protected Expression filterNode(Expression expression) throws Exception
	{
		// Operands are rewritten first, so resolvers see already rewritten children.
		Expression e = super.filterNode(expression);
		for (ValueResolver resolver : resolvers)
		{
			// Each resolver sees the result of the one before. A result that is not an Expression2
			// skips the rest.
			if (e instanceof Expression2 && resolver.accepts((Expression2) e))
				e = resolver.evaluate((Expression2) e);
		}
		return e;
	}
}
