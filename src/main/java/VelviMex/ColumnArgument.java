package VelviMex;

/**
 * Executor of a column reference: the value of the column in the current row. The column is
 * found through the session context ({@link AbstractSessionContext#evaluate(Expression2)}).
 */
class ColumnArgument extends AbstractTypeSupport implements ValueRef
{
	private final Expression2 reference;

	public ColumnArgument(Expression2 reference)
	{
		this.reference = reference;
	}

	private ColumnDefinition2 column(AbstractSessionContext context) throws Exception
	{
		ColumnDefinition2 column = context.evaluate(reference);
		// A name the session cannot resolve fails with the SQL "Unknown column" error instead of
		// giving null.
		if (column == null)
			throw unknown(reference.toString());
		return column;
	}

	/** The error of a column the table does not have, in a query or in a change. */
	static ErrorChainException unknown(String name)
	{
		return ErrorMapper.createException(ErrorCategory.SQL, "Unknown column '{0}'.", new Object[] { name });
	}

	@Override
	public String getTableName()
	{
		// Only a ColumnRef carries a qualifier; any other expression reports no table.
		return reference instanceof ColumnRef ? ((ColumnRef) reference).getTableName() : null;
	}

	@Override
	public String getColumnName()
	{
		return reference.getName();
	}

	@Override
	public Object execute(AbstractSessionContext context, ExecutionOptions row) throws Exception
	{
		// The column is resolved again for every row; its ordinal indexes the row's values.
		return row.getValue(column(context).getOrdinal());
	}

	@Override
	public ResultHandle prepare(AbstractSessionContext context) throws Exception
	{
		ColumnDefinition2 c = column(context);
		// The display size given is the column size.
		return new ResultHandle(c.getSqlType(), c.getPrecision(), c.getScale(), c.getDisplaySize());
	}
}
