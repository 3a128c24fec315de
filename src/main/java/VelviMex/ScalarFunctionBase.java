package VelviMex;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A scalar function call that evaluates its own arguments, one by one through
 * {@link #evaluateArgument}, which a subclass overrides to hand the function a prepared value in
 * place of the raw one (JsonFunction hands over the parsed document). The function itself is the
 * engine's function of the call's name (the function table), invoked with those values.
 */
abstract class ScalarFunctionBase extends AggregateFunction
{
	/** The state store key of the row count the function calls of a statement share. */
	private static final String ROW_COUNTER = "ScalarFunctionBase:RowCounter";

	private final ArgumentList2 arguments;
	private AbstractSessionContext session;

	/**
	 * parent is the executor the call is compiled under (none for a call compiled on its own);
	 * session is the session it is compiled in, replaced by the session each evaluation runs in.
	 */
	protected ScalarFunctionBase(FunctionCall call, QueryExecutor parent, String name, ArgumentList2 arguments, AbstractSessionContext session)
	{
		// The arguments also go to the superclass as its executor list.
		super(call, name, new ArrayList<QueryExecutor>(arguments));
		this.arguments = arguments;
		this.session = session;
	}

	protected AbstractSessionContext getSession()
	{
		return session;
	}

	/**
	 * The value of the argument over the row. parseDate is set when a VARCHAR column value is
	 * passed where the function expects a TIMESTAMP: the text is then parsed.
	 */
	protected Object evaluateArgument(int index, Row row, Value value, boolean parseDate) throws Exception
	{
		ArgumentRow current = (ArgumentRow) row;
		Object result = value.execute(current.session, current.cursor);
		if (parseDate && result instanceof String)
			result = current.session.getTypeConverter().parseTimestamp(result, (Collation) null);
		return result;
	}

	@Override
	public Object execute(AbstractSessionContext context, ExecutionOptions cursor) throws Exception
	{
		// Must be set before rowNumber below, which reads the state store of this session rather
		// than of the compiling one.
		session = context;
		CompiledStatement function = plan(context);
		int[] types = function instanceof BaseFunction ? ((BaseFunction) function).getArgumentTypes() : null;
		ArgumentRow row = new ArgumentRow(context, cursor, rowNumber(cursor));
		// values is refilled on every evaluation, so it holds the last row's arguments after the
		// call.
		for (int i = 0; i < values.length; i++)
		{
			Value value = arguments.get(i);
			// Parsing applies only to a plain column argument of SQL type 12 (VARCHAR) where the
			// function declares 93 (TIMESTAMP), and only when the session turns date parsing on.
			boolean parseDate = types != null && i < types.length && types[i] == 93 && context.isDateParsingEnabled() && value instanceof ColumnArgument && value.prepare(context).sqlType == 12;
			values[i] = evaluateArgument(i, row, value, parseDate);
		}
		QueryContext call = createContext(context);
		call.setContext(prepare(context));
		try
		{
			return function.invoke(call, values);
		}
		finally
		{
			// The context is cleared even when the function throws, so it never outlives the call.
			call.setContext(null);
		}
	}

	/**
	 * The number of the cursor's current row among the rows the function calls of the session
	 * have gone over: the same for every call on one row, a new one for each further row.
	 */
	private int rowNumber(ExecutionOptions cursor) throws Exception
	{
		// The counter lives in the session's store, so every function call of the session shares
		// one count.
		Hashtable<String, Object> store = session.getStateStore();
		RowCounter counter = (RowCounter) store.get(ROW_COUNTER);
		if (counter == null)
		{
			counter = new RowCounter();
			store.put(ROW_COUNTER, counter);
		}
		int position = cursor.getPosition();
		// Several calls on the same cursor row get the same number; a move to another position or
		// another cursor gives the next one. Two calls at position 4 both see 7, and a call at
		// position 5 then sees 8.
		if (counter.cursor != cursor || counter.position != position)
		{
			counter.cursor = cursor;
			counter.position = position;
			counter.number++;
		}
		return counter.number;
	}

	private static final class RowCounter
	{
		ExecutionOptions cursor;
		int position;
		int number;
	}

	/** The row the arguments are evaluated over: the session and the cursor on the row. */
	private static final class ArgumentRow extends Row
	{
		final AbstractSessionContext session;
		final ExecutionOptions cursor;

		ArgumentRow(AbstractSessionContext session, ExecutionOptions cursor, int rowNumber)
		{
			this.session = session;
			this.cursor = cursor;
			this.rowNumber = rowNumber;
		}
	}
}
