package VelviMex;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Plans how the engine runs the parts of one query block. A planner made for a connection also
 * plans the parent joins of child tables: the filters of the request are recorded by column, the
 * subclass names the joins (collectSpecs) and the statement runs on the data connection.
 */
public class QueryPlanner
{
	protected final QueryBlock block;
	protected final ConnectionSettings context;
	protected final DbConnection dbConnection;
	protected boolean enabled;
	/** The planner of queries that search their own table, when one is set. */
	protected QueryPlanner bulkPlanner;
	/** The number of joins planned per table. */
	protected final Metrics metrics = new Metrics();
	protected static class Metrics extends Hashtable<String, Integer>
	{
		public void record(String table, int count)
		{
			// A later count for the same table replaces the earlier one. A null table name throws
			// in the Hashtable.
			put(table, count);
		}
	}

	/** The filters of the request, by column (= form) and by request path (IN form). */
	protected final Definitions definitions = new Definitions();

	/**
	 * A planner made for a block has no connection or data connection, so execute needs the other
	 * constructor.
	 */
	public QueryPlanner(QueryBlock block)
	{
		this.block = block;
		this.context = null;
		this.dbConnection = null;
	}

	public QueryPlanner(Connection2 connection, DbConnection dbConnection)
	{
		// A connection planner has no block of its own. The connection must be a
		// ConnectionSettings, or the cast throws.
		this.block = null;
		this.context = (ConnectionSettings) connection;
		this.dbConnection = dbConnection;
	}

	/** The plan of a call: an aggregate is required, since it is computed over all the rows. */
	public FunctionPlan plan(FunctionCall call, boolean pushdown) throws Exception
	{
		// The pushdown flag does not change the plan; only whether the call is an aggregate does.
		return new FunctionPlan(SelectEvaluator.isAggregate(call));
	}

	/** Runs the statement of the context on the data connection, in batches of the given size. */
	public ExecutionOptions execute(QueryContext3 queryContext, BatchInfo batchInfo, int options) throws Exception
	{
		// The request's filters are recorded before the batch runs on the data connection.
		onRequest(queryContext.getRequest());
		return dbConnection.executeBatch(queryContext, batchInfo, options);
	}

	/** Records the filters of a request's WHERE clause, under the request's table. */
	public void onRequest(QueryRequest request) throws ProtocolException
	{
		QueryBlock statement = request.getStatement().getBlock();
		definitions.record(statement.getTableName(), request.getCondition());
	}

	/** The joins of the query on a table: none unless the subclass names them. */
	public ArrayList<JoinRule> collectSpecs(JoinNode root, String schema, String path, String rootTable, String request) throws ProtocolException
	{
		return new ArrayList<JoinRule>();
	}

	/** The joins of a query whose FROM is the source, with the query's filters recorded first. */
	public ArrayList<JoinRule> collectJoins(JoinNode root, JoinNode source) throws ProtocolException
	{
		// Filters are recorded first, so collectSpecs can already find them. The source's name
		// serves as both the root table and the request.
		definitions.record(source.getName(), root.getCondition());
		return collectSpecs(root, source.getSchema(), null, source.getName(), source.getName());
	}

	/** True when the request filters the column with one of the operators. */
	protected boolean hasFilterOn(String request, String column, Operator... operators)
	{
		// An IN filter under the request path is tried before an equality filter under the bare
		// column.
		FieldDefinition found = definitions.find(resolvePath(request, column));
		if (found == null)
			found = definitions.find(StringUtils.normalize(column));
		if (found == null)
			return false;
		// Only the operator of the single filter found is compared. With no operators given, the
		// result is false.
		for (Operator operator : operators)
			if (found.getOperator() == operator)
				return true;
		return false;
	}

	/** The key a request's list filter on a column is kept under. */
	protected String resolvePath(String request, String column)
	{
		// For example, request orders and column id give the key of "orders/id".
		return StringUtils.toKey(request + "/" + column);
	}

	/** The column filters of requests: [Col] = 'a' under the column, [Col] IN (...) under the request path. */
	protected class Definitions
	{
		private final Hashtable<String, FieldDefinition> filters = new Hashtable<String, FieldDefinition>();

		public FieldDefinition find(String key)
		{
			// A null key finds nothing.
			return key == null ? null : filters.get(StringUtils.toKey(key));
		}

		/** Records the equality and IN filters of the AND-ed condition. */
		void record(String request, Expression condition)
		{
			// Only AND nodes are walked into, so the branches of any other AndFilter record
			// nothing.
			if (condition instanceof AndFilter && ((AndFilter) condition).getOperator() == FilterOperator.And)
			{
				record(request, ((AndFilter) condition).getLeft());
				record(request, ((AndFilter) condition).getRight());
			}
			else if (condition instanceof ArgumentKey && ((ArgumentKey) condition).getLeft() instanceof ColumnRef)
			{
				ArgumentKey key = (ArgumentKey) condition;
				String column = ((ColumnRef) key.getLeft()).getName();
				Expression value = key.getValue();
				// IN with a list is kept under the request path, so each request keeps its own
				// list. Any other operator with a value is kept under the bare column, so a later
				// filter on that column replaces it, whatever the request.
				if (key.getOperator() == Operator.IN && value instanceof ExpressionList)
				{
					Expression[] items = ((ExpressionList) value).getItems();
					String[] values = new String[items.length];
					for (int i = 0; i < items.length; i++)
						values[i] = items[i].getReference().resolve(null);
					filters.put(resolvePath(request, column), new FieldDefinition(column, values, Operator.IN));
				}
				else if (value != null)
					filters.put(StringUtils.toKey(column), new FieldDefinition(value.getReference().resolve(null), null, key.getOperator()));
			}
		}
	}
}
