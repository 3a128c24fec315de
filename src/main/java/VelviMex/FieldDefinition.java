package VelviMex;

/**
 * A filter the WHERE clause puts on one column: for [Col] = 'a' the name is the value 'a'; for
 * [Col] IN ('a', 'b') the name is the column and the values are the list.
 */
class FieldDefinition
{
	private final String name;
	private final String[] values;
	private final Operator operator;

	public FieldDefinition(String name, String[] values, Operator operator)
	{
		this.name = name;
		// The array is kept as given and getValues returns it, so later changes to it show
		// through.
		this.values = values;
		this.operator = operator;
	}

	public String getName()
	{
		return name;
	}

	public String[] getValues()
	{
		return values;
	}

	public Operator getOperator()
	{
		return operator;
	}
}
