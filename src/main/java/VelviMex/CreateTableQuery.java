package VelviMex;

/**
 * CREATE TABLE spec (column type [PRIMARY KEY] [NOT NULL], ...).
 */
class CreateTableQuery extends QueryBlock
{
	protected ClauseList<ColumnSpec> columnSpecs = new ClauseList<ColumnSpec>();

	public CreateTableQuery(ParseContext context)
	{
		super(context);
	}

	/** The column definitions, in order. */
	public ClauseList<ColumnSpec> getColumnSpecs()
	{
		return columnSpecs;
	}

	/** The statement as SQL text, columns written through {@link SqlDdlParser#columnDefinition}. */
	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder("CREATE TABLE ").append(spec).append(" (");
		for (int i = 0; i < columnSpecs.size(); i++)
		{
			ColumnSpec column = columnSpecs.get(i);
			// Every column but the first is preceded by a comma with no space.
			buf.append(i > 0 ? "," : "").append(SqlDdlParser.columnDefinition(column, Dialect.DEFAULT));
			// NOT NULL is appended here, after the text columnDefinition produces.
			if (!column.nullable)
				buf.append(" NOT NULL");
		}
		// The closing parenthesis follows a space, so the text ends with " )".
		return buf.append(" )").toString();
	}
}
