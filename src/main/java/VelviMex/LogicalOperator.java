package VelviMex;

/**
 * The logical operators under their other name; the same values as {@link FilterOperator}.
 */
final class LogicalOperator
{
	public static final FilterOperator And = FilterOperator.And;
	public static final FilterOperator Or = FilterOperator.Or;

	/**
	 * Private, so the class only holds these aliases.
	 */
	private LogicalOperator()
	{
	}
}
