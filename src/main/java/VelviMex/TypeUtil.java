package VelviMex;

/**
 * SQL type promotion for binary operators (see {@link TransitionTable}).
 */
class TypeUtil
{
	/** True when the promotion of the two types gives the other type instead of the current one. */
	public static boolean takesPrecedence(int currentType, int otherType)
	{
		return currentType != otherType && TransitionTable.lookup(currentType, otherType) == otherType;
	}
}
