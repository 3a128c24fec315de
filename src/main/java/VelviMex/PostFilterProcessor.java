package VelviMex;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Evaluates the conditions of the WHERE clause that the query could not send (the builder's
 * unhandled conditions) on each row, and hands on only the rows for which all are true.
 */
public class PostFilterProcessor implements RowProcessor
{
	private final RowProcessor next;
	private final Object postFilter;
	private ColumnDefinition2[] columns;
	private SessionEvaluator session;
	private List<QueryExecutor> conditions;

	public PostFilterProcessor(RowProcessor next, Object postFilter)
	{
		this.next = next;
		this.postFilter = postFilter;
	}

	@Override
	public void rewriteRequest(OperationContext row) throws ProtocolException
	{
		try
		{
			// Prepared on the first row only; the columns, session and conditions are reused for
			// every later row.
			if (conditions == null)
				prepare(row);
			// A one-row cursor over this row, moved onto it so that the conditions read its
			// values.
			RowSetCursor cursor = new RowSetCursor(columns, Collections.singletonList(toRow(columns, row.getPayload())));
			cursor.next();
			for (QueryExecutor condition : conditions)
			{
				Object value = condition.execute(session, cursor);
				// A null or false value drops the row, so later conditions are not evaluated and
				// the row is not passed on.
				if (value == null || !session.getDialect().toBoolean(value, false))
					return;
			}
		}
		catch (ProtocolException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// Any other failure, including a number that cannot be parsed in toRow, is wrapped as
			// a ProtocolException.
			throw ExceptionFactory.wrap(e);
		}
		// Reached only when every condition held, or when there were none.
		next.rewriteRequest(row);
	}

	private void prepare(OperationContext row) throws Exception
	{
		Connection2 connection = (Connection2) row.getAttribute("connection");
		QueryBlock block = ((DmlStatement) row.getAttribute("query")).getBlock();
		String table = block.getTableName();
		ColumnDefinition2[] model = Names.getFieldCollector(connection, table).getColumns();
		// the columns as the engine evaluates rows of the table (see SelectEvaluator)
		columns = new ColumnDefinition2[model.length];
		for (int i = 0; i < model.length; i++)
		{
			// Each column keeps index i, which is the position of its value in the row toRow
			// builds.
			columns[i] = SelectEvaluator.output(model[i].getName(), model[i].getSqlType(), model[i].getPrecision(), model[i].getScale(), i);
			columns[i].tableName = block.getSpec().getReferenceName();
		}
		session = new SessionEvaluator(connection, 0, null);
		session.setColumns(columns);
		conditions = new ArrayList<QueryExecutor>();
		// A postFilter that is not a List leaves no conditions, so every row passes.
		if (postFilter instanceof List)
		{
			// a row's number is the one the engine gives it among the rows the read hands on (the
			// engine evaluates the WHERE again): a condition on it is left to the engine
			for (Object condition : (List<?>) postFilter)
				if (!usesRowNumber((Expression) condition))
					conditions.add(ValueConverters.DEFAULT.convert((Expression) condition));
		}
	}

	/** Whether the expression calls _ROW_NUMBER_(). */
	private static boolean usesRowNumber(Expression condition) throws Exception
	{
		// An array so that the anonymous transformer can set it. The walk goes on after a hit.
		final boolean[] found = new boolean[1];
		new QueryTransformer()
		{
			@Override
			protected Expression filterNode(Expression e) throws Exception
			{
				found[0] |= e instanceof FunctionCall && "_ROW_NUMBER_".equalsIgnoreCase(e.getName());
				return super.filterNode(e);
			}
		}.rewrite(condition);
		return found[0];
	}

	@Override
	public void forward(QueryContext2 plan) throws ProtocolException
	{
		next.forward(plan);
	}

	/** The values of a row read from the answer, typed as the columns are (text as read otherwise). */
	public static Object[] toRow(ColumnDefinition2[] columns, ValueMap values) throws ProtocolException
	{
		Object[] row = new Object[columns.length];
		for (int i = 0; i < columns.length; i++)
		{
			String name = columns[i].getName();
			// A column absent from the answer stays null, like one whose value is null.
			String text = values.count(name) == 0 ? null : values.get(name);
			if (text == null)
				continue;
			switch (columns[i].getDataType())
			{
				case Types.INTEGER:
					row[i] = Integer.valueOf(text);
					break;
				case Types.BIGINT:
					row[i] = Long.valueOf(text);
					break;
				case Types.DOUBLE:
					row[i] = Double.valueOf(text);
					break;
				case Types.DECIMAL:
					row[i] = new java.math.BigDecimal(text);
					break;
				case Types.TIMESTAMP:
					// the API's UTC instant (2024-02-01T10:00:00Z), compared as a date-time
					row[i] = text.endsWith("Z") ? java.sql.Timestamp.from(java.time.Instant.parse(text)) : ValueFormatter.toTimestamp(text);
					break;
				case Types.BOOLEAN:
					row[i] = Boolean.valueOf(text);
					break;
				// Other types, DATE and VARCHAR among them, keep the text as read.
				default:
					row[i] = text;
			}
		}
		return row;
	}
}
