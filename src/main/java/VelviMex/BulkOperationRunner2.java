/*
 * Starts a Shopify bulk GraphQL operation and waits for it to finish, returning what the result
 * reader collected. It sends a bulk query, or a bulk mutation when a staged upload path was given.
 * The first retry loop sends the run request and retries only while the shop reports another bulk
 * operation already running and the timeout has not passed. The second loop queries the operation
 * by id and retries while it is in progress. The id passes from the first loop to the second
 * through a one-element array, and both loops measure the timeout from the same start time.
 */
package VelviMex;

import java.util.ArrayList;

public class BulkOperationRunner2 {

  private final String query;
  private final boolean groupObjects;
  private final String stagedUploadPath;

  /**
   * Builds a query-mode runner with no staged upload path, so run calls bulkOperationRunQuery and
   * sends groupObjects as a variable.
   */
  public static BulkOperationRunner2 ofGroupObjects(final String query, final boolean groupObjects) {
    return new BulkOperationRunner2(query, null, groupObjects);
  }

  /**
   * Builds a mutation-mode runner; groupObjects is fixed at false and is never sent, because
   * buildRequest adds it only when the path is empty.
   */
  public static BulkOperationRunner2 ofStagedUpload(
      final String query, final String stagedUploadPath) {
    return new BulkOperationRunner2(query, stagedUploadPath, false);
  }

  private BulkOperationRunner2(final String query, final String stagedUploadPath, final boolean groupObjects) {
    this.query = query;
    this.stagedUploadPath = stagedUploadPath;
    this.groupObjects = groupObjects;
  }

  public String run(final OperationContext ctx) throws ProtocolException {
    DataConnection dataConnection = (DataConnection)ctx.getAttribute("connection");
    int batchSize = ShopifyApiHelper.getBatchSize(ctx);
    int pollingIntervalMs = getPollingInterval(ctx, dataConnection);

    // BulkTimeout is given in minutes
    final long timeoutMs =
        Math.max(dataConnection.getLong("BulkTimeout", 25L) * 60000L, 0L);
    // A one-element array because the lambdas can only capture effectively final locals, yet the
    // first loop must hand the id to the second.
    final String[] bulkOperationId = new String[1];

    String name;
    String parameterId;
    // A non-empty path selects the mutation form, and an empty string is treated like null.
    if(!StringUtils.isEmpty(stagedUploadPath)) {
      name = "bulkOperationRunMutation";
      parameterId = "mutation";
    } else {
      name = "bulkOperationRunQuery";
      parameterId = "query";
    }

    String requestBody = buildRequest(query, name, parameterId, stagedUploadPath, groupObjects);
    // One start time for both the in-progress retry window and the completion timeout; with the
    // default BulkTimeout of 25 both end 1,500,000 ms after this point, and a negative setting is
    // clamped to 0.
    long currentTimeMs = TimeSource.getInstance().currentTimeMillis();

    RequestHeaders requestHeaders = ShopifyApiHelper.createRequest(ctx);
    RetryExecutor.execute(dataConnection, () -> {
      // Each attempt builds a new collector and builder, so parsed state from a failed attempt
      // does not carry over.
      ResultCollector resultSetMapper = new ResultCollector(new ResultPipeline(new ResultHandler()));
      RequestBuilder requestBuilder = new RequestBuilder(ctx);
      requestBuilder.setResultCollector(resultSetMapper);
      ArrayList<String> requiredFields = new ArrayList<String>();
      // The paths marked required are the mutation payload under its name and the top-level
      // GraphQL errors.
      requiredFields.add("/json/data/" + name + "/");
      requiredFields.add("/json/errors/");
      requestBuilder.setRequiredPaths(requiredFields);

      RequestSender requestSender = new RequestSender(requestHeaders, requestBuilder);
      requestSender.setBody(requestBody);
      requestSender.setErrorHandler(new UnauthorizedHandler(ctx));
      requestSender.send();
      resultSetMapper.apply(new QueryContext2(ctx));
      bulkOperationId[0] = resultSetMapper.getId();
      String status = resultSetMapper.getStatus();
      String errorMessage = resultSetMapper.getErrorMessage();

      // A user error, a missing id or a missing status all count as failure; only the
      // already-in-progress case is retried, and anything else throws with the message, which may
      // be empty.
      if(!StringUtils.isEmpty(errorMessage) || StringUtils.isEmpty(bulkOperationId[0]) || StringUtils.isEmpty(status)) {
        if(this.isAlreadyInProgress(errorMessage, currentTimeMs, timeoutMs)) {
          throw ExceptionFactory.retry(new ErrorInfo2(errorMessage));
        } else {
          throw ErrorFactory2.createError("Error creating Shopify Bulk Operation: {0}", errorMessage);
        }
      } else {
        dataConnection.log(2, LogCategory.BULK_OPERATION, "Bulk operation " + bulkOperationId[0] + " status: " + status);
      }
    }, null, batchSize, Integer.MAX_VALUE, pollingIntervalMs);

    // Created once and shared by every polling attempt below.
    ResponseErrorParser errorParser = ShopifyApiHelper.createDefaultOptions();
    ShopifyApiHelper.throwFirstError(errorParser.buildFirstError(), ctx);
    BulkResultReader resultReader = new BulkResultReader();

    RetryExecutor.execute(dataConnection, () -> {
      RequestSender requestSender = new RequestSender(requestHeaders, JsonParser.createResponseReader(ctx, resultReader, null, errorParser));
      // The status query uses the id set by the first loop, so this loop must run after it
      // succeeds.
      requestSender.setBody(resultReader.buildQuery(bulkOperationId[0]));
      requestSender.send();
      ShopifyApiHelper.throwFirstError(errorParser.buildFirstError(), ctx);
      if(resultReader.isInProgress()) {
        // BulkTimeout ends the wait for the operation to complete
        if(TimeSource.getInstance().currentTimeMillis() >= currentTimeMs + timeoutMs) {
          throw ErrorFactory2.createError("The Shopify Bulk Operation {0} did not complete within the BulkTimeout of {1} minutes.", bulkOperationId[0], timeoutMs / 60000L);
        }
        // The retry exception makes the executor poll again after pollingIntervalMs.
        throw ExceptionFactory.retry(new ErrorInfo2("Bulk operation in progress..."));
      }
    }, null, batchSize, Integer.MAX_VALUE, pollingIntervalMs);

    return resultReader.getResult();
  }

  /**
   * Returns 1 ms when immediate polling is requested; otherwise BulkPollingInterval (default
   * 10000) is clamped to 1..2147483647, so 0 becomes 1 and 3,000,000,000 becomes 2147483647.
   */
  private static int getPollingInterval(final OperationContext ctx, final DataConnection dataConnection) throws ProtocolException {
    return Names.shouldPollImmediately(ctx)?1:(int)Math.min(Math.max(dataConnection.getLong("BulkPollingInterval", 10000L), 1L), 2147483647L);
  }

  /**
   * Returns a JSON body whose query field holds the generated mutation text and whose variables
   * hold the caller's query under parameterId, plus either stagedUploadPath or groupObjects; the
   * selected fields userErrors and bulkOperation status and id are what the collector reads back.
   */
  private static String buildRequest(
      final String query,
      final String name,
      final String parameterId,
      final String stagedUploadPath,
      final boolean groupObjects) throws ProtocolException {
    GraphQLQueryBuilder queryBuilder = new GraphQLQueryBuilder();
    JsonWriter jsonRequest = new JsonWriter();
    queryBuilder.mutation("/" + name + "/userErrors/message");
    queryBuilder.mutation("/" + name + "/userErrors/field");
    queryBuilder.mutation("/" + name + "/bulkOperation/status");
    queryBuilder.mutation("/" + name + "/bulkOperation/id");
    // The operation argument is bound to a variable of the same name, and that variable is
    // declared at the root as a non-null String.
    queryBuilder.mutationWithArgs("/" + name, parameterId, "$" + parameterId);
    queryBuilder.mutationWithArgs("/", "$" + parameterId, "String!");
    if(!StringUtils.isEmpty(stagedUploadPath)) {
      queryBuilder.mutationWithArgs("/" + name, "stagedUploadPath", "$stagedUploadPath");
      queryBuilder.mutationWithArgs("/", "$stagedUploadPath", "String!");
      jsonRequest.put("/json/variables/stagedUploadPath", stagedUploadPath, JsonFormat.STRING);
    } else {
      queryBuilder.mutationWithArgs("/" + name, "groupObjects", "$groupObjects");
      queryBuilder.mutationWithArgs("/", "$groupObjects", "Boolean!");
      // The flag is written as the text true or false in BOOLEAN format.
      jsonRequest.put("/json/variables/groupObjects", groupObjects?"true":"false", JsonFormat.BOOLEAN);
    }

    jsonRequest.put("/json/query", queryBuilder.toString(), JsonFormat.STRING);
    jsonRequest.put("/json/variables/" + parameterId, query, JsonFormat.STRING);
    return jsonRequest.toString();
  }

  /**
   * True only when the timeout is positive, the window from the start time is still open, and the
   * message contains the in-progress phrase; with BulkTimeout 0 this is never true.
   */
  private boolean isAlreadyInProgress(String errorMessage, long currentTimeMs, long timeoutMs) {
    return timeoutMs > 0L && TimeSource.getInstance().currentTimeMillis() < currentTimeMs + timeoutMs && StringUtils.contains(errorMessage, "operation for this app and shop is already in progress", true);
  }
}
