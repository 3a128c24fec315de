package VelviMex;

/**
 * EXEC[UTE] procedure [@]name = value, ...: a stored procedure call. Named arguments are the
 * assignments; arguments given without a name are kept in order as the select list.
 */
class ExecuteQuery extends QueryBlock
{
	public ExecuteQuery(ParseContext context)
	{
		super(context);
	}

	@Override
	public String toString()
	{
		ClauseList<Expression2> args = new ClauseList<Expression2>();
		args.addAll(selectList);
		args.addAll(assignments);
		// Unnamed arguments print before named ones, whatever their order in the statement; with
		// no arguments there is no trailing space.
		return "EXEC " + spec + (args.isEmpty() ? "" : " " + args);
	}
}
