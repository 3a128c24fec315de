package VelviMex;

import java.util.ArrayList;
import java.util.List;

/**
 * The tables a SELECT reads in the engine: a temporary table (#name) is opened by the connection's
 * temporary tables, any other table is read from the shop page by page. Each page runs the read
 * operation (BulkQueryHandler, which builds the query with QueryBuilder, sends it and hands the rows
 * of the answer through its row chain); the paging values of the page tell the token handler where
 * the next page starts. The query of a table holds all its columns and, when the statement reads
 * that table alone, the statement's WHERE and ORDER BY, which the builder sends as far as the
 * table allows; the engine then evaluates the whole statement on the rows.
 */
class ShopifyTables implements SelectEvaluator.Tables, PaginationVisitor
{
	private final ConnectionSettings settings;
	private final SelectEvaluator.Tables temporary;
	private final SelectBlock statement;
	private boolean morePages;
	private int tokensCached;

	public ShopifyTables(ConnectionSettings settings, SelectEvaluator.Tables temporary, SelectBlock statement)
	{
		this.settings = settings;
		this.temporary = temporary;
		this.statement = statement;
	}

	@Override
	public ExecutionOptions open(QuerySpec spec) throws Exception
	{
		if (spec.isTemporary())
			return temporary.open(spec);
		ColumnDefinition2[] columns = Names.getFieldCollector(settings, spec.getName()).getColumns();
		SelectNode select = new SelectNode(null);
		ClauseList<Expression2> items = new ClauseList<Expression2>();
		for (ColumnDefinition2 column : columns)
			items.add(new ColumnRef(column.getName()));
		select.setColumns(items);
		select.setSource(spec);
		if (QueryUtils.isSingleSource(statement.getSource()) && spec.getName().equalsIgnoreCase(statement.getTableName()))
		{
			select.setWhere(statement.getCondition());
			select.setOrderBy(statement.getOrderBy());
		}
		OperationContext context = new ExecutionContextFactory().create();
		PageProvider pages = new PageProvider();
		context.set("pageprovider", pages);
		context.set("connection", settings);
		context.set("query", new Query(select));
		List<Object[]> rows = new ArrayList<Object[]>();
		do
		{
			context.put("paging", new JsonRecord());
			readPage(context);
			for (ValueMap row : context.getResults())
				rows.add(PostFilterProcessor.toRow(columns, row));
			context.getResults().clear();
			// the token handler finds the deepest level with a next page and caches its token
			OperationContext paging = new ExecutionContextFactory().create();
			paging.getResults().add(PageSizeProcessor.getPaging(context));
			int depth = 1;
			for (String key : PageSizeProcessor.getPaging(context).getKeys())
				if (key.startsWith("nextPageToken_"))
					depth = Math.max(depth, StringUtils.toInt(key.substring("nextPageToken_".length()), 1));
			PaginationTokenHandler tokens = new PaginationTokenHandler(this, depth);
			PageContext page = new PageContext(context);
			tokensCached = page.getTrace().size();
			tokens.captureState(paging);
			tokens.applyState(page);
			// a bulk read gives its rows a page at a time from the iterator it keeps
			morePages |= !StringUtils.isNullOrEmpty(pages.getNextPageToken());
			pages.setNextPageToken(null);
		}
		while (morePages);
		return new RowSetCursor(columns, rows);
	}

	/** Reads one page; a throttled request is sent again after the wait the error carries, an error the read marks for one retry is retried once. */
	private void readPage(OperationContext context) throws Exception
	{
		long deadline = System.currentTimeMillis() + 1000L * settings.getInt("Timeout", 60);
		boolean retried = false;
		while (true)
		{
			try
			{
				context.runHandler(new BulkQueryHandler(), context.getInputs());
				return;
			}
			catch (RetryableException e)
			{
				if (retried || e.getRetryCount() < 1)
					throw e;
				retried = true;
			}
			catch (ServiceException e)
			{
				if (e.getRetryAfter() <= 0 || System.currentTimeMillis() + 1000L * e.getRetryAfter() > deadline)
					throw e;
				Thread.sleep(1000L * e.getRetryAfter());
			}
			context.getResults().clear();
		}
	}

	/** A next page is due when the token handler has cached a token for it. */
	@Override
	public void applyState(PageContext pageContext) throws BaseException
	{
		morePages = pageContext.getTrace().size() > tokensCached;
	}

	/** The token handler reads the paging values itself; the page loop takes nothing more from the page. */
	@Override
	public void captureState(ExecutionContext executionContext) throws BaseException
	{
		morePages = false;
	}
}
