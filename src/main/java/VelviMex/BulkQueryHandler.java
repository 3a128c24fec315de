/*
 * Runs a table query either through a delegated GraphQL handler or, when the Bulk API is enabled,
 * through a background bulk job whose rows are served in pages across repeated calls. The first
 * call builds and composes the query, starts a producer, wraps it in a RowIterator and caches it
 * under "ITERATOR". Later calls find that cached iterator and only read the next page. The fields
 * context, cache, connection, iterator and pageSize are set in execute before readPage uses them.
 * A full page sets a next-page token, and a short page or an error releases the iterator.
 * createRowProcessor separately assembles a chain of row processors for a query.
 */
package VelviMex;

import java.util.HashMap;
import java.util.Hashtable;

public class BulkQueryHandler implements MetadataLoader
{
  private ExecutionContext context;
  private ContextCache cache;
  private ConnectionSettings connection;
  private RowIterator iterator;
  private int pageSize;

  @Override
  public void execute(ExecutionContext context) throws ProtocolException
  {
    this.connection = (ConnectionSettings)context.getObject("connection");
    this.context = context;
    ValueMap props = context.getInputMap();
    // Copies the raw input parameters into the input map before any option is read, so both the
    // delegated and the bulk paths see them.
    StringUtils.copyParameters(context.getRawInput(), props, false);

    // without the Bulk API the query is delegated to the GraphQL handler
    if (!connection.getBoolean("UseBulkApi", false))
    {
      context.runHandler(new GraphQLBulkHandler(), props);
      return;
    }

    // Caps the rows pushed per call and sizes the producer buffer. With the default 1000, each
    // page holds up to 1000 rows and the buffer is 5000.
    pageSize = connection.getInt("BulkPageSize", 1000);

    BulkQueryContext queryContext = new BulkQueryContext(context);
    QueryBuilder queryBuilder = new QueryBuilder(queryContext);

    queryBuilder.setSchemaOnly(false);
    // The query is built on every call, including continuations, because readPage's error handling
    // reads the "rows@next" parameter from this context.
    queryBuilder.build();

    cache = Names.getCache(context);
    iterator = (RowIterator)cache.get("ITERATOR");

    // continue an iteration started by an earlier page
    if (iterator != null)
    {
      // An iterator with no rows left pushes nothing and returns here.
      if (iterator.rows.hasNext())
        readPage(queryContext);
      return;
    }

    applyPageSize(context);

    boolean useNameAsAlias = connection.getBoolean("UseColumnNameAsGraphQLAlias", true);
    boolean isEdges = queryBuilder.hasEdges();
    String bulkQuery = BulkQueryComposer.create(queryBuilder.getSelection().withAliases(useNameAsAlias), isEdges).compose(this.context);
    // An empty composed query ends the request with no output rows and nothing cached.
    if (StringUtils.isNullOrEmpty(bulkQuery))
      return;

    // Falls back to 300 when the Timeout value is absent or not a number.
    int timeout = StringUtils.toInt(context.getString("Timeout"), 300);
    RowProducer provider = context.startProducer(new BulkQueryJob(bulkQuery, queryBuilder), context.getRawInput());
    provider.setTimeout(timeout);
    provider.setBufferSize(pageSize * 5); // the page providers buffer
    provider.setWorkerCount(1);
    iterator = new RowIterator(provider);
    // Cached before the first page is read, so the next request resumes from the same iterator.
    cache.put("ITERATOR", iterator);
    readPage(queryContext);
  }

  private void readPage(BulkQueryContext queryContext) throws ProtocolException
  {
    try
    {
      ValueMap valueMap = this.context.getOutputMap();
      // Each pushed row starts from an empty map, so names and values from the previous row do not
      // carry over.
      valueMap.setClearOnPush(true);

      int i = 0;
      while (iterator.rows.hasNext() && (i < pageSize))
      {
        ValueMap row = iterator.rows.next();
        valueMap.addAll(row.getNames());
        valueMap.addAll(row.getValues());

        context.pushOutput();
        i++;
      }

      // A count equal to pageSize means more rows may follow. For example, 2500 rows at 1000 per
      // page give pages of 1000, 1000 and 500, and only the third releases the iterator. With
      // exactly 2000 rows, the third call finds no rows and pushes nothing.
      if (i == pageSize)
      {
        PageProvider pageProvider = (PageProvider)context.getObject("pageprovider");
        // A fresh GUID is used, so the token only signals that another page should be requested.
        pageProvider.setNextPageToken(StringUtils.newGuid());
      }
      else
      {
        releaseIterator();
      }
    }
    catch (ProtocolException ex)
    {
      releaseIterator();
      // The iterator is already released. The error becomes retryable only when a "rows@next"
      // continuation is present and the error is a network, timeout or rate-limit error; every
      // other error is rethrown unchanged.
      if (!StringUtils.isNullOrEmpty(queryContext.getParameters().getString("rows@next")) &&
          (ExceptionFactory.isNetworkError(ex) || ExceptionFactory.isTimeoutError(ex) || ExceptionFactory.isRateLimitError(ex)))
        throw ExceptionFactory.toException(ExceptionFactory.markRetryable(
          ExceptionFactory.describe(ex)));
      throw ex;
    }
  }

  /**
   * Close failures are logged rather than thrown, and the cache entry is removed in either case so
   * the next request starts a new job.
   */
  private void releaseIterator()
  {
    try
    {
      if (iterator != null)
        iterator.close();
    }
    catch (Exception e)
    {
      ErrorLogger.logError(connection, e);
    }

    // remove cache for next request
    Names.removeEntry(cache, "ITERATOR");
  }

  public static void applyPageSize(ExecutionContext context) throws ProtocolException
  {
    PageSizeSource pageSizeSource = PageSizeProcessor.fromContext(context);
    if (pageSizeSource != null)
    {
      int pageSize = pageSizeSource.getPageSize((ConnectionSettings)context.getObject("connection"));
      // Only a positive size from the page-size source is applied; zero or a negative value leaves
      // the context unchanged.
      if (pageSize > 0)
        BulkApiUtils.setPageSize(context, new Object(), pageSize);
    }
  }

  /**
   * Each step wraps the current result, so the processor added last is the outermost. The order is
   * default, collection position, metafield, mirror, generated table and aggregate, then either
   * the dynamic-page processor or post filter, projection and page size.
   */
  public static RowProcessor createRowProcessor(ExecutionContext context, QueryBuilder queryBuilder, boolean isDynamicPage) throws ProtocolException
  {
    ConnectionSettings connection = (ConnectionSettings)context.getObject("connection");

    String tableName = queryBuilder.getTable().getName();
    RowProcessor result = new DefaultRowProcessor();
    if (StringUtils.equalsIgnoreCase("CollectionProducts", tableName))
      result = new CollectionPositionProcessor(context, result, "CollectionId", "Position");

    if (StringUtils.equalsIgnoreCase("Metafields", tableName))
    {
      HashMap partitionKeyValues = queryBuilder.getPartition().getValues();
      String ownerResource = QueryBuilder.getString("OwnerResource", partitionKeyValues);
      // Direct mode is chosen when the partition supplies an Identifier value.
      boolean isDirect = (QueryBuilder.getValue("Identifier", partitionKeyValues) != null);
      result = new MetafieldRowProcessor(result, isDirect, ownerResource);
    }

    FieldCollector fields = queryBuilder.getFieldCollector();
    // The mirror wrapper is added at most once, for the first field whose "other:mirror" attribute
    // is true.
    for (int i = 0; i < fields.size(); i++)
    {
      if (StringUtils.toBoolean(fields.getAttribute(i, "other:mirror"), false))
      {
        result = new MirrorRowProcessor(result, queryBuilder.getFieldCollector());
        break;
      }
    }

    if (ShopifyTableGenerator.isGeneratedTable(connection, tableName))
      result = new GeneratedTableProcessor(context, result);

    String aggregate = connection.getProperty("ShowAggregate");
    // Aggregation is considered only when ShowAggregate equals "PageSize" (case-insensitive), and
    // it is kept only when the aggregator reports itself applicable.
    if (StringUtils.equalsIgnoreCase(aggregate, "PageSize"))
    {
      AggregateRowProcessor aggregator = new AggregateRowProcessor(context, result);
      if (aggregator.isApplicable())
        result = aggregator;
    }

    if (isDynamicPage)
    {
      Hashtable effectiveFilters = queryBuilder.getEffectiveFilters();
      int pagePlaceholders = queryBuilder.getPagePlaceholders();
      result = new DynamicPageProcessor(result, effectiveFilters, pagePlaceholders, fields);
    }
    else
    {
      // The post filter is added only when the query has a WHERE clause.
      if (queryBuilder.getWhere() != null)
        result = new PostFilterProcessor(result, queryBuilder.getPostFilter());

      ColumnProjectionProcessor projection = new ColumnProjectionProcessor(result, queryBuilder.getColumns().size());
      result = new PageSizeProcessor(projection);
    }

    return result;
  }

  @Override
  public String getDescription()
  {
    return null;
  }
}
