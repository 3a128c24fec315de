package VelviMex;

/**
 * How a reader writes a column that gets several values in one row (a list under the row, such as
 * the handles of accessScopes): DEFAULT joins them with commas in the order read.
 */
public class OrganizationHierarchyFormatter
{
	public static final OrganizationHierarchyFormatter DEFAULT = new OrganizationHierarchyFormatter(",");

	private final String separator;

	public OrganizationHierarchyFormatter(String separator)
	{
		this.separator = separator;
	}

	/** The column's text once another value is added (previous is null for the first value). */
	public String append(String previous, String value)
	{
		// Values "a" then "b" give "a,b"; an empty previous is not null, so append("", "x") gives
		// ",x".
		return previous == null ? value : previous + separator + value;
	}
}
