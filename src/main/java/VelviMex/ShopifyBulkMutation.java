package VelviMex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Shopify mutation operation with batch support.
 * <ul>
 *   <li>Adds idempotency keys to inventory mutations</li>
 *   <li>Handles custom input values for some procedures</li>
 * </ul>
 */
public class ShopifyBulkMutation extends AbstractMutationOperation
{
    protected static final String[] TRANSIENT_ERROR_MESSAGES = new String[] {"try again", "temporarily unavailable"}; //$NON-NLS-1$ //$NON-NLS-2$
    private static final String[] INVENTORY_MUTATION_NAMES = new String[] {"inventoryActivate", "inventoryAdjustQuantities", "inventoryMoveQuantities", "inventorySetOnHandQuantities", "inventorySetQuantities", "inventorySetScheduledChanges", "inventoryShipmentAddItems", "inventoryShipmentCreate", "inventoryShipmentCreateInTransit", "inventoryShipmentReceive", "inventoryTransferCreate", "inventoryTransferCreateAsReadyToShip", "inventoryTransferDuplicate", "inventoryTransferSetItems", "locationActivate", "locationDeactivate", "refundCreate"}; //$NON-NLS-1$

    //Error messages
    protected static final ErrorMessageMatcher SMART_COLLECTION_ERRORS = StringUtils.createMatcher(new String[][]{{"Error adding", "to collection"},{"Can't manually add products to a smart collection"}}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    protected static final String[] SMART_COLLECTION_MESSAGES = new String[] {"The association already exists.", "A smart collection uses selection conditions to automatically include matching products."}; //$NON-NLS-1$ //$NON-NLS-2$

    //Path of the user errors in the mutation result
    private String userErrorsPath;

    /**
     * The false flag is passed to the base constructor; its meaning is defined there.
     */
    public ShopifyBulkMutation()
    {
        super(false);
    }

    /**
     * Binds the bind variables.
     * @param context        the connection context
     * @throws ProtocolException an error has occurred
     */
    @Override
    public void bind(OperationContext context) throws ProtocolException
    {
        // The row limit is applied before the base binding runs, so the batching set up there
        // already sees it.
        BulkQueryHandler.applyPageSize(context);

        //Bind
        super.bind(context);
    }

    /**
     * Validates the input variables.
     * @param context the connection context
     */
    @Override
    protected void validate(OperationContext context) throws ProtocolException
    {
        //Standard validation
        super.validate(context);

        // customerSegmentMembersQueryCreate is turned off here even when the base validation
        // enabled it; its result is read through a job reader in createResultStream instead.
        enabled &= !StringUtils.areEqual(mutationName, "customerSegmentMembersQueryCreate"); //$NON-NLS-1$
    }

    /**
     * Declares the queries and adds an idempotency key where needed.
     * @param context the connection context
     * @param builders the query declarations (one query per batch item)
     * @param queryVariables the query variables
     * @throws ProtocolException an error has occurred
     */
    @Override
    protected void declareQueries(OperationContext context, ArrayList<String> builders, Hashtable queryVariables) throws ProtocolException
    {
        // The base declarations come first, so batchCount and the batch alias refer to the batch
        // item just declared.
        super.declareQueries(context, builders, queryVariables);

        //Add idempotency key if needed
        if (usesIdempotencyKeys())
        {
            // Each batch item gets its own idempotency variable, named from its batch prefix, so
            // several items in one request never share a key.
            String batchPrefix = getBatchPrefix(batchCount);
            String name = batchPrefix + "idempotencyKey"; //$NON-NLS-1$
            String variable = "$" + name; //$NON-NLS-1$
            queryBuilder.addArgument("/", variable, "String!"); //$NON-NLS-1$ //$NON-NLS-2$
            queryBuilder.addDirective("/" + getBatchAlias(batchPrefix), "idempotent", "key", variable); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            SessionStore store = Names.getSessionStore(context);
            // Keys are kept in the session store and indexed by batch number; the first batch item
            // of a request starts a new list, so a later request of the same statement (its next
            // batch) never sends an earlier request's key, which the server would take for a retry.
            @SuppressWarnings("unchecked") ArrayList<String> ids = (ArrayList<String>) Names.getAttribute(store, "IdempotencyKeys"); //$NON-NLS-1$
            if (ids == null || batchCount == 0)
            {
                ids = new ArrayList<>();
                Names.setAttribute(store, "IdempotencyKeys", ids); //$NON-NLS-1$
            }
            boolean isTest = Names.isTestMode(context);
            // The list grows until it covers index batchCount; for example, with an empty list and
            // batchCount 2, keys 0, 1 and 2 are created and key 2 is used. Within a request existing
            // keys are never replaced.
            while (ids.size() <= batchCount)
            {
                int nextId = ids.size();
                // Test mode uses numbered keys so the request text stays the same from run to run.
                String id = isTest ? "test-idempotency-key-" + nextId : StringUtils.generateUniqueId(); //$NON-NLS-1$
                ids.add(id);
            }
            jsonWriter.setValue("/json/" + name, ids.get(batchCount), JsonFormat.STRING); //$NON-NLS-1$
        }
    }

    /**
     * Checks whether inventory idempotency keys are necessary.
     * @return <code>true</code> if an idempotency key should be added; <code>false</code> otherwise
     */
    protected boolean usesIdempotencyKeys()
    {
        //API version check
        if (!ShopifyApiHelper.isVersionAtLeast(shopConfig, 202604))
            return false;

        // Only the listed inventory, location and refund mutations get keys; the name match is
        // passed true as its last argument.
        return StringUtils.contains(INVENTORY_MUTATION_NAMES, mutationName, true);
    }

    /**
     * Returns the number of rows that are supported per batch item.
     * @return the number of rows as an integer value
     */
    @Override
    public int getRowsPerBatch()
    {
        // collectionAddProducts splits its product ids into slices of this same size in
        // createResultStream, so the two numbers must stay equal.
        if (StringUtils.contains(new String[] {"collectionAddProducts", "collectionRemoveProducts"}, mutationName, true)) //$NON-NLS-1$ //$NON-NLS-2$
            return 250;

        if (StringUtils.areEqual("themeFilesUpsert", mutationName))//$NON-NLS-1$
            return 50;

        if (StringUtils.areEqual("themeFilesDelete", mutationName))//$NON-NLS-1$
            return 100;

        return super.getRowsPerBatch();
    }

    /**
     * Adds the mappings of the query cost values.
     * @param maps           the value maps for direct field access
     * @param responseReader the response stream for the final query reader
     * @return the stream result to use
     */
    @SuppressWarnings("unchecked")
	private ResponseStream addCostMappings(Hashtable maps, ResponseStream responseReader)
    {
        // These cost and throttle values are mapped for every reader, whatever branch
        // createResultStream took.
        maps.put("/json/extensions/cost/throttleStatus/maximumAvailable", "extensions.cost.throttlestatus.maximumavailable"); //$NON-NLS-1$ //$NON-NLS-2$
        maps.put("/json/extensions/cost/throttleStatus/currentlyAvailable", "extensions.cost.throttlestatus.currentlyavailable"); //$NON-NLS-1$ //$NON-NLS-2$
        maps.put("/json/extensions/cost/throttleStatus/restoreRate", "extensions.cost.throttlestatus.restorerate"); //$NON-NLS-1$ //$NON-NLS-2$
        maps.put("/json/extensions/cost/requestedQueryCost", "extensions.cost.requestedquerycost"); //$NON-NLS-1$ //$NON-NLS-2$
        // The stream returned is a new ResultPipeline around the given one, not the given one
        // itself.
        return new ResultPipeline(responseReader);
    }

    /**
     * Creates a stream to parse the query result from.
     * @param context         the connection context
     * @param builders        the query declarations (one query per batch item)
     * @param responseReader  the response stream from the executed query
     * @param maps            the value maps for direct field access
     * @return the result stream to use
     */
    @SuppressWarnings("unchecked")
	protected ResponseStream createResultStream(OperationContext context, ArrayList<String> builders, ResponseStream responseReader, Hashtable maps) throws ProtocolException
    {
        //Wait for job completion (WaitJob is true by default)
        if (StringUtils.areEqual("customerSegmentMembersQueryCreate", mutationName)) //$NON-NLS-1$
        {
            boolean wait = StringUtils.toBoolean(context.getValue("WaitJob"), true); //$NON-NLS-1$
            // With WaitJob left empty the default is true, so the reader waits for the job unless
            // told otherwise.
            responseReader = new SegmentMembersJobReader(context, responseReader, wait);

            //Read from the JSON root
            builders = StringUtils.toList(new String[] {"/json/"}); //$NON-NLS-1$
        }

        else if (StringUtils.contains(AsyncJobReader.ALLOWED_QUERIES, mutationName, true))
        {
            boolean wait = StringUtils.toBoolean(context.getValue("WaitJob"), true); //$NON-NLS-1$
            responseReader = new AsyncJobReader(context, responseReader, wait);
        }

        else if (StringUtils.contains(CollectionRemoveProductsQuery.ALLOWED_QUERIES, mutationName, true))
        {
            // Passed true, 1000 and false here, unlike the metadata branch below, which uses the
            // WaitJob value, 60000 and true.
            responseReader = new CollectionRemoveProductsQuery(context, responseReader, true, 1000, false);
            for (int i = 0; i < batchCount; i++)
            {
                String batchPrefix = getBatchPrefix(i);
                String batchAlias = getBatchAlias(batchPrefix);
                // Each batch item also requests its job id so the reader can follow every job in
                // the batch.
                queryBuilder.addField("/" + batchAlias + "/job/" + "JobId" + ":id"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                maps.put("/json/data/" + batchPrefix + "/job/" + "JobId", "JobId"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
        }

        else if (StringUtils.contains(MutationPayloadReader.ALLOWED_QUERIES, mutationName, true))
        {
            responseReader = new MutationPayloadReader(context, responseReader);
        }

        else if (metadata.hasField("JobId") && metadata.hasField("Status")) //$NON-NLS-1$ //$NON-NLS-2$
        {
            boolean wait = StringUtils.toBoolean(context.getValue("WaitJob"), true); //$NON-NLS-1$
            responseReader = new CollectionRemoveProductsQuery(context, responseReader, wait, 60000, true);

            //Read from the JSON root
            builders = StringUtils.toList(new String[] {"/json/"}); //$NON-NLS-1$
        }

        //Pick up the results of each product per batch item
        else if (StringUtils.areEqual("collectionAddProducts", mutationName)) //$NON-NLS-1$
        {
            String collectionIds = context.getValue("Id"); //$NON-NLS-1$
            // Despite its name, the Id value holds product ids to check, one per row; item i
            // covers ids i*250 up to i*250+249.
            String[] productIds = StringUtils.split(collectionIds, true, ",", true); //$NON-NLS-1$
            for (int i = 0; i < batchCount; i++)
            {
                String batchPrefix = getBatchPrefix(i);
                String batchAlias = getBatchAlias(batchPrefix);
                int startRow = i * 250;
                // The last batch item may be shorter; for 600 ids, item 2 covers ids 500 to 599.
                int endRow = Math.min(startRow + 250, productIds.length);
                for (int j = startRow; j < endRow; j++)
                {
                    // The row index restarts at 0 in each batch item, so aliases such as
                    // b1_0_Success stay unique only together with the batch prefix.
                    int rowIndex = j % 250;
                    String rowPrefix = batchPrefix + rowIndex + "_"; //$NON-NLS-1$
                    String rowMapping = rowPrefix + "Success";  //$NON-NLS-1$
                    String fieldMapping = rowMapping + ":hasProduct";  //$NON-NLS-1$

                    //Query declarations
                    String edgePath = "/" + batchAlias + "/collection/" + fieldMapping; //$NON-NLS-1$ //$NON-NLS-2$
                    String variableName = "$" + rowPrefix + "id"; //$NON-NLS-1$ //$NON-NLS-2$
                    queryBuilder.addField(edgePath);
                    // Every row asks hasProduct with its own ID! variable, so one request can
                    // check up to 250 products per item.
                    queryBuilder.addArgument(edgePath, "id", variableName); //$NON-NLS-1$
                    queryBuilder.addArgument("/", variableName, "ID!"); //$NON-NLS-1$ //$NON-NLS-2$

                    //Query variables
                    jsonWriter.setValue("/json/" + rowPrefix + "id", productIds[j], JsonFormat.STRING); //$NON-NLS-1$ //$NON-NLS-2$

                    //Query result mappings
                    maps.put("/json/data/" + batchPrefix + "/collection/" + rowMapping, "Success");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }

                //Separate options for the collection batch items
                builders.set(i, builders.get(i) + "/collection"); //$NON-NLS-1$
            }
        }

        //Pick up the user errors as well
        builders.add(userErrorsPath);

        return responseReader;
    }

    /**
     * Creates a reader from a query result or query plan.
     * @param context           the connection context
     * @param builders          the query declarations (one query per batch item)
     * @param maps              the value maps for direct field access
     * @param parser            the error response parser to use
     * @param responseReader    the response stream from the executed query
     * @return a reader to read the query result from
     */
    @Override
    protected JsonReaderBase createReader(OperationContext context, ArrayList<String> builders, Hashtable maps, ResponseErrorParser parser, ResponseStream responseReader) throws ProtocolException
    {
        // The result stream is built first because it may add fields and mappings that the base
        // reader needs.
        responseReader = addCostMappings(maps, createResultStream(context, builders, responseReader, maps));
        JsonReaderBase reader = super.createReader(context, builders, maps, parser, responseReader);
        // Without auto-complete the reader is lenient, so missing or extra result fields are
        // tolerated.
        if (!autoComplete)
            reader.setLenient(true);
        return reader;
    }

    /**
     * Submits the query using a corresponding statement type.
     * @param queryBuilder        the query builder
     * @param jsonWriter          the json writer
     * @param reader              the request header
     * @return the statement to use for query submission
     */
    @Override
    protected RequestStatement createStatement(GraphQLQueryBuilder queryBuilder, JsonWriter jsonWriter, JsonReaderBase reader) throws ProtocolException
    {
        //Handle custom input values
        bindCustomInputs(queryBuilder, jsonWriter);

        //Submit the http request
        RequestStatement statement = super.createStatement(queryBuilder, jsonWriter, reader);
        // Every statement gets the unauthorized handler in addition to whatever the base adds.
        statement.addHandler(new UnauthorizedHandler(context));
        return statement;
    }

    /**
     * Creates the base request object.
     * @param settings        the connection configuration
     * @return the request object
     */
    @Override
    protected ApiRequest createBaseRequest(DataConnection settings) throws ProtocolException
    {
        // The request comes from the helper using the context; the settings argument is ignored.
        return ShopifyApiHelper.createRequest(context);
    }

    /**
     * Returns the handler used to handle error status responses.
     * @return the error handler
     */
    @Override
    protected StatusResponseHandler getStatusHandler() throws ProtocolException
    {
        return new ShopifyStatusResponseHandler(metadata);
    }

    /**
     * Returns the response error parser.
     * @return the parsed error handler
     */
    @Override
    protected ResponseErrorParser getErrorParser() throws ProtocolException
    {
        //Mutation typically has a userErrors array
        String userErrorsProperty = "userErrors"; //$NON-NLS-1$

        //Exceptional handlers:
        if (StringUtils.areEqual(mutationName, "locationDelete")) //$NON-NLS-1$
            userErrorsProperty = "locationDeleteUserErrors"; //$NON-NLS-1$
        else if (StringUtils.areEqual(mutationName, "locationDeactivate")) //$NON-NLS-1$
            userErrorsProperty = "locationDeactivateUserErrors"; //$NON-NLS-1$
        else if (StringUtils.areEqual(mutationName, "locationActivate")) //$NON-NLS-1$
            userErrorsProperty = "locationActivateUserErrors"; //$NON-NLS-1$

        // The % segment matches every batch alias, so the errors of all batch items are collected
        // with one pattern.
        userErrorsPath = "/json/data/%/" + userErrorsProperty; //$NON-NLS-1$
        // Only field and message are read from each user error.
        String[] mappings = {userErrorsProperty + "/field", userErrorsProperty + "/message"}; //$NON-NLS-1$ //$NON-NLS-2$

        //Result paths
        ArrayList<String> paths = new ArrayList<String>();
        for (String mapping : mappings)
            paths.add("/json/data/%/" + mapping); //$NON-NLS-1$

        //Fields per batch item
        for (int i = 0; i < batchCount; i++)
        {
            // The error fields are added to the query of every batch item; without them the server
            // would not return them.
            String batchAlias = getBatchAlias(getBatchPrefix(i));
            for (String mapping : mappings)
                queryBuilder.addField("/" + batchAlias + "/" + mapping); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return ShopifyApiHelper.createOptions(paths);
    }

    /**
     * Handles the thrown errors.
     * @param errors the unprocessed errors
     * @param action the root exception
     */
    @Override
    protected void handleErrors(ArrayList<ProtocolException> errors, ProtocolException action) throws ProtocolException
    {
        //Check and handle the thrown errors
    	errors = ShopifyApiHelper.processErrorList(errors, context);

    	//Check for retry errors (for idempotent API keys)
    	if (usesIdempotencyKeys() && errors != null)
    		for (ProtocolException error : errors)
                if (error != null)
                {
                    // For mutations with idempotency keys, a message that contains one of these
                    // texts, compared with the flag true, is rethrown at once, skipping the base
                    // handler.
                    for (String txt : TRANSIENT_ERROR_MESSAGES)
                    {
                        if (StringUtils.containsText(StringUtils.getMessage(error), txt, true))
                        {
                            String messages = ErrorInfo2.of(error).getText();
                            throw ExceptionFactory.wrap(messages, error);
                        }
                    }
                }

        //Standard handler
        super.handleErrors(errors, action);
    }

    /**
     * Determines whether the error status/msg matches a known error.
     * @param sourceException        the original exception
     * @return has a match
     */
    @Override
    protected boolean isKnownError(ProtocolException sourceException)
    {
        // Smart collection errors count as known, as do the helper's and the base class's.
        return ShopifyApiHelper.matchesKnownError(sourceException)
            || SMART_COLLECTION_ERRORS.match(StringUtils.getMessage(sourceException)).found()
            || super.isKnownError(sourceException);
    }

    /**
     * Keeps the input value unchanged for companyLocationRemoveStaffMembers.
     * <p>Overrides {@link AbstractMutationOperation#processInputValue(String, String)}.</p>
     */
    @Override
    public String processInputValue(String propertyName, String inputValue)
     {
        // companyLocationRemoveStaffMembers skips the base processing and sends the value as
        // given.
        if (StringUtils.areEqual(mutationName, "companyLocationRemoveStaffMembers"))//$NON-NLS-1$
            return inputValue;

        return super.processInputValue(propertyName, inputValue);
    }

    /**
     * Returns the field collector of a specific GraphQL type.
     *
     * @param graphQLType the GraphQL type (such as InventoryChanges)
     * @return the collector
     */
    @Override
    protected FieldCollector getFieldCollector(String graphQLType) throws ProtocolException
    {
        //Base behavior
        FieldCollector source = super.getFieldCollector(graphQLType);

        //Map the product option value fields to input paths
        if (StringUtils.areEqual(operationName, "ProductVariants") && StringUtils.areEqual(graphQLType, "ProductOptionValues")) //$NON-NLS-1$ //$NON-NLS-2$ 
        {
            FieldCollector result = new FieldCollector();
            copyField(source, result, "ProductOptionId", "optionId", MutationType.INSERT, MutationType.UPDATE); //$NON-NLS-1$ //$NON-NLS-2$
            copyField(source, result, "ProductOptionName", "optionName", MutationType.INSERT, MutationType.UPDATE); //$NON-NLS-1$ //$NON-NLS-2$
            copyField(source, result, "Id", "id", MutationType.INSERT, MutationType.UPDATE); //$NON-NLS-1$ //$NON-NLS-2$
            copyField(source, result, "Name", "name", MutationType.INSERT, MutationType.UPDATE); //$NON-NLS-1$ //$NON-NLS-2$
            copyField(source, result, "LinkedMetafieldValue", "linkedMetafieldValue", MutationType.INSERT, MutationType.UPDATE); //$NON-NLS-1$ //$NON-NLS-2$
            return result;
        }

        // For orderCreate, transactions and custom attributes are mapped for insert only.
        if (StringUtils.areEqual(mutationName, "orderCreate")) //$NON-NLS-1$
        {
            //Handle input variables for OrderTransactions
            if (StringUtils.areEqual(graphQLType, "OrderTransactions")) //$NON-NLS-1$
            {
                FieldCollector result = new FieldCollector();
                copyField(source, result, "AmountSetPresentmentMoneyAmount", "amountSet/presentmentMoney/amount", MutationType.INSERT); //$NON-NLS-1$ //$NON-NLS-2$
                copyField(source, result, "AmountSetPresentmentMoneyCurrencyCode", "amountSet/presentmentMoney/currencyCode", MutationType.INSERT); //$NON-NLS-1$ //$NON-NLS-2$
                copyField(source, result, "AmountSetShopMoneyAmount", "amountSet/shopMoney/amount", MutationType.INSERT); //$NON-NLS-1$ //$NON-NLS-2$
                copyField(source, result, "AmountSetShopMoneyCurrencyCode", "amountSet/shopMoney/currencyCode", MutationType.INSERT); //$NON-NLS-1$ //$NON-NLS-2$
                copyField(source, result, "AuthorizationCode", "authorizationCode", MutationType.INSERT); //$NON-NLS-1$ //$NON-NLS-2$
                copyField(source, result, "DeviceId", "deviceId", MutationType.INSERT); //$NON-NLS-1$ //$NON-NLS-2$
                copyField(source, result, "GiftCardDetailsId", "giftCardId", MutationType.INSERT); //$NON-NLS-1$ //$NON-NLS-2$
                copyField(source, result, "Kind", "kind", MutationType.INSERT); //$NON-NLS-1$ //$NON-NLS-2$
                copyField(source, result, "LocationId", "locationId", MutationType.INSERT); //$NON-NLS-1$ //$NON-NLS-2$
                copyField(source, result, "ProcessedAt", "processedAt", MutationType.INSERT); //$NON-NLS-1$ //$NON-NLS-2$
                copyField(source, result, "ReceiptJson", "receiptJson", MutationType.INSERT); //$NON-NLS-1$ //$NON-NLS-2$
                copyField(source, result, "Status", "status", MutationType.INSERT); //$NON-NLS-1$ //$NON-NLS-2$
                copyField(source, result, "Test", "test", MutationType.INSERT); //$NON-NLS-1$ //$NON-NLS-2$
                copyField(source, result, "UserId", "userId", MutationType.INSERT); //$NON-NLS-1$ //$NON-NLS-2$
                return result;
            }

            //Handle input variables for OrderLineItemCustomAttributes
            if (StringUtils.areEqual(graphQLType, "OrderLineItemCustomAttributes")) //$NON-NLS-1$
            {
                FieldCollector result = new FieldCollector();
                // The Key column goes to the input field name, not key.
                copyField(source, result, "Key", "name", MutationType.INSERT); //$NON-NLS-1$ //$NON-NLS-2$
                copyField(source, result, "Value", "value", MutationType.INSERT); //$NON-NLS-1$ //$NON-NLS-2$
                return result;
            }
        }

        //Handle metafields (except for metafieldsSet mutation)
        if (!StringUtils.areEqual(mutationName, "metafieldsSet") && StringUtils.areEqual(graphQLType, "Metafields")) //$NON-NLS-1$ //$NON-NLS-2$
        {
            FieldCollector result = new FieldCollector();
            copyField(source, result, "Id", "id", MutationType.INSERT, MutationType.UPDATE); //$NON-NLS-1$ //$NON-NLS-2$
            copyField(source, result, "Namespace", "namespace", MutationType.INSERT, MutationType.UPDATE); //$NON-NLS-1$ //$NON-NLS-2$
            copyField(source, result, "Key", "key", MutationType.INSERT, MutationType.UPDATE); //$NON-NLS-1$ //$NON-NLS-2$
            copyField(source, result, "Value", "value", MutationType.INSERT, MutationType.UPDATE); //$NON-NLS-1$ //$NON-NLS-2$
            copyField(source, result, "Type", "type", MutationType.INSERT, MutationType.UPDATE); //$NON-NLS-1$ //$NON-NLS-2$
            return result;
        }

        return source;
    }

    /**
     * Copies a field from source to target.
     * @param source the source collector
     * @param target the target collector
     * @param outputName the alias to use in source
     * @param inputName the alias to use in target
     * @param operationTypes the operation types that require this field
     */
    private static void copyField(FieldCollector source, FieldCollector target, String outputName, String inputName, MutationType... operationTypes) throws ProtocolException
    {
        // A field absent from the source is skipped without error, so the result holds only the
        // columns that exist.
        int column = source.indexOf(outputName, null);
        if (column == -1)
            return;

        Hashtable mappingOptions = new Hashtable();
        for (MutationType operationType : operationTypes)
            mappingOptions.put(BaseMutation.getOptionKey(operationType, BaseMutation.OptionKey.PATH), BaseQueryBuilder.joinPaths("input", inputName)); //$NON-NLS-1$
        target.addColumn(ColumnDefinition2.withOptions(source.getColumn(column), mappingOptions));
    }

    /**
     * Use this method as post filter per $node to create input values.
     * @param graphQLType the current GraphQL type (such as ProductVariant or null)
     * @param nestLevel the current nest level
     * @param nodeMetaData container field set
     * @param currentPath the current node path (like /lineitems/variants/node)
     * @param rs the record containing current the $node object
     * @return continue with next nodes
     */
    @Override
    protected boolean processNode(String graphQLType, int nestLevel, FieldCollector nodeMetaData, String currentPath, ResultCursor rs) throws ProtocolException
    {
        // When the base processing stops, no input values are added for this node.
        if (!super.processNode(graphQLType, nestLevel, nodeMetaData, currentPath, rs))
            return false;

        // The type is taken from the first entry of the node metadata.
        String currentType = nodeMetaData.getTypeName(0);

        //Send an empty changeFromQuantity when no value is given (API version 202604 and later)
        if (StringUtils.areEqual(currentType, "InventoryMoveChanges")) //$NON-NLS-1$
        {
            //From/to in InventoryMoveQuantitiesPayload.inventoryMoveChanges
            if (ShopifyApiHelper.isVersionAtLeast(shopConfig, 202604))
            {
                // From version 202604 an unset changeFromQuantity is sent as an explicit JSON
                // null, and only when the field is declared.
                if (nodeMetaData.hasField("FromChangeFromQuantity")) //$NON-NLS-1$
                {
                    if (findColumn(rs, "FromChangeFromQuantity") == -1) //$NON-NLS-1$
                        jsonWriter.setValue(currentPath + "/from/changeFromQuantity", "", JsonFormat.NULL); //$NON-NLS-1$ //$NON-NLS-2$
                }
                if (nodeMetaData.hasField("ToChangeFromQuantity")) //$NON-NLS-1$
                {
                    if (findColumn(rs, "ToChangeFromQuantity") == -1) //$NON-NLS-1$
                        jsonWriter.setValue(currentPath + "/to/changeFromQuantity", "", JsonFormat.NULL); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }

        else if (StringUtils.areEqual(currentType, "InventorySetChanges") //$NON-NLS-1$
             || StringUtils.areEqual(currentType, "InventoryAdjustChanges") //$NON-NLS-1$
             || StringUtils.areEqual(currentType, "InventoryItemInventoryAdjustments")) //$NON-NLS-1$
        {
            if (ShopifyApiHelper.isVersionAtLeast(shopConfig, 202604))
            {
                if (nodeMetaData.hasField("ChangeFromQuantity")) //$NON-NLS-1$
                {
                    if (findColumn(rs, "ChangeFromQuantity") == -1) //$NON-NLS-1$
                        jsonWriter.setValue(currentPath + "/changeFromQuantity", "", JsonFormat.NULL); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }

        else if (StringUtils.areEqual(currentType, "ThemeFiles")) //$NON-NLS-1$
        {
            //Pick the body type: URL, BASE64 or TEXT
            if (findColumn(rs, "BodyUrl") != -1) //$NON-NLS-1$
                jsonWriter.setValue(currentPath + "/body/type", "URL", JsonFormat.STRING); //$NON-NLS-1$ //$NON-NLS-2$
            else if (findColumn(rs, "BodyContentBase64") != -1) //$NON-NLS-1$
                jsonWriter.setValue(currentPath + "/body/type", "BASE64", JsonFormat.STRING); //$NON-NLS-1$ //$NON-NLS-2$
            else
                jsonWriter.setValue(currentPath + "/body/type", "TEXT", JsonFormat.STRING); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return true;
    }

    /**
     * Handles bindings that must be handled generically:
     * <ul>
     * <li>fulfillmentOrderSplit</li>
     * <li>fulfillmentOrderMerge</li>
     * <li>CollectionReorder</li>
     * <li>OrderCancel</li>
     * </ul>
     * @param queryBuilder the query
     * @param jsonWriter the variable bindings
     */
    private void bindCustomInputs(GraphQLQueryBuilder queryBuilder, JsonWriter jsonWriter) throws ProtocolException
    {
        if (StringUtils.areEqual(operationName, "FulfillmentOrderSplit")) //$NON-NLS-1$
        {
            //Query
            queryBuilder.addArgument("/", "$fulfillmentOrderSplits", "[FulfillmentOrderSplitInput!]!"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            queryBuilder.addArgument("/" + mutationName, "fulfillmentOrderSplits", "$fulfillmentOrderSplits" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            //Variables
            jsonWriter.setValue("/json/fulfillmentOrderSplits[0]/fulfillmentOrderId", context.getValue("FulfillmentOrderId"), JsonFormat.STRING); //$NON-NLS-1$ //$NON-NLS-2$
            String[] fulfillmentOrderLineItemIDs = StringUtils.tokenize(context.getValue("FulfillmentOrderLineItemIDs"), ","); //$NON-NLS-1$ //$NON-NLS-2$
            String[] fulfillmentOrderLineItemQuantities = StringUtils.tokenize(context.getValue("FulfillmentOrderLineItemQuantities"), ","); //$NON-NLS-1$ //$NON-NLS-2$

            // Ids and quantities are paired by position, so the counts must match.
            if (fulfillmentOrderLineItemIDs.length != fulfillmentOrderLineItemQuantities.length)
                throw ErrorFactory2.invalidInput("FulfillmentOrderLineItemIDs and FulfillmentOrderLineItemQuantities should have the same number of inputs."); //$NON-NLS-1$

            for (int i = 0; i < fulfillmentOrderLineItemIDs.length; i++)
            {
                String json = "/json/fulfillmentOrderSplits[0]/fulfillmentOrderLineItems[" + i + "]"; //$NON-NLS-1$ //$NON-NLS-2$
                jsonWriter.setValue(json + "/id", fulfillmentOrderLineItemIDs[i], JsonFormat.STRING); //$NON-NLS-1$
                jsonWriter.setValue(json + "/quantity", fulfillmentOrderLineItemQuantities[i], JsonFormat.NUMBER); //$NON-NLS-1$
            }
        }

        else if (StringUtils.areEqual(operationName, "FulfillmentOrderMerge")) //$NON-NLS-1$
        {
            // Test mode sorts orders and line items so the JSON order is stable; otherwise it
            // follows Hashtable order.
            boolean sort = Names.isTestMode(context);

            queryBuilder.addArgument("/", "$fulfillmentOrderMergeInputs", "[FulfillmentOrderMergeInput!]!"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            queryBuilder.addArgument("/" + mutationName, "fulfillmentOrderMergeInputs", "$fulfillmentOrderMergeInputs" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            Hashtable mergeIntents = parseMergeIntents(context.getValue("MergeIntents"));  //$NON-NLS-1$
            Enumeration orderKeys = mergeIntents.keys();
            if (sort)
                orderKeys = StringUtils.enumerate((Collection) StringUtils.sort(StringUtils.keyList(mergeIntents)));

            int orderIndex = 0;
            while (orderKeys.hasMoreElements()) {
                String orderId = (String) orderKeys.nextElement();
                String json = "fulfillmentOrderMergeInputs[0]/mergeIntents[" + orderIndex + "]"; //$NON-NLS-1$ //$NON-NLS-2$
                jsonWriter.setValue("/json/" + json + "/fulfillmentOrderId", orderId, JsonFormat.STRING); //$NON-NLS-1$ //$NON-NLS-2$

                Hashtable orderItemMergeIntents = (Hashtable) mergeIntents.get(orderId);
                Enumeration lineItemKeys = orderItemMergeIntents.keys();
                if (sort)
                    lineItemKeys = StringUtils.enumerate((Collection) StringUtils.sort(StringUtils.keyList(orderItemMergeIntents)));

                int lineItemIndex = 0;
                while (lineItemKeys.hasMoreElements()) {
                    String itemId = (String) lineItemKeys.nextElement();
                    // The quantities stored here are the totals summed per line item in
                    // parseMergeIntents.
                    int itemQuantity = (int) orderItemMergeIntents.get(itemId);

                    jsonWriter.setValue("/json/" + json + "/fulfillmentOrderLineItems[" + lineItemIndex + "]/id", itemId, JsonFormat.STRING); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    jsonWriter.setValue("/json/" + json + "/fulfillmentOrderLineItems[" + lineItemIndex + "]/quantity", Integer.toString(itemQuantity), JsonFormat.NUMBER); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                    lineItemIndex++;
                }
                orderIndex++;
            }
        }

        else if (StringUtils.areEqual("CollectionReorder", operationName)) //$NON-NLS-1$
        {
            queryBuilder.addArgument("/", "$id", "ID!");  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
            queryBuilder.addArgument("/" + mutationName, "id", "$id" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            queryBuilder.addArgument("/", "$moves", "[MoveInput!]!"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            queryBuilder.addArgument("/" + mutationName, "moves", "$moves" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            jsonWriter.setValue("/json/id", context.getValue("CollectionID"), JsonFormat.STRING); //$NON-NLS-1$ //$NON-NLS-2$
            String[] productIDs = StringUtils.tokenize(context.getValue("ProductIDs"), ","); //$NON-NLS-1$ //$NON-NLS-2$
            String[] newPositions = StringUtils.tokenize(context.getValue("NewPositions"), ","); //$NON-NLS-1$ //$NON-NLS-2$

            if (productIDs.length != newPositions.length)
                throw ErrorFactory2.invalidInput("ProductIDs and NewPositions should have the same number of inputs."); //$NON-NLS-1$

            for (int i = 0; i < productIDs.length; i++)
            {
                String json = "/json/moves[" + i + "]"; //$NON-NLS-1$ //$NON-NLS-2$
                jsonWriter.setValue(json + "/id", productIDs[i], JsonFormat.STRING); //$NON-NLS-1$
                // The new positions are sent as strings, not numbers.
                jsonWriter.setValue(json + "/newPosition", newPositions[i], JsonFormat.STRING); //$NON-NLS-1$
            }
        }

        //OrderCancel uses a input record instead of fields
        else if (StringUtils.areEqual("OrderCancel", operationName)) //$NON-NLS-1$
        {
            //Either one of RefundMethodStoreCreditRefundExpiresAt or RefundMethodOriginalPaymentMethodsRefund should be used at a time.. not both
            if (StringUtils.isEmpty(context.getValue("RefundMethodStoreCreditRefundExpiresAt"))) //$NON-NLS-1$
            {
                //Both empty: send originalPaymentMethodsRefund as false
                if (StringUtils.isEmpty(context.getValue("RefundMethodOriginalPaymentMethodsRefund"))) //$NON-NLS-1$
                {
                    queryBuilder.addArgument("/", "$refundMethod", "OrderCancelRefundMethodInput!");  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
                    queryBuilder.addArgument("/" + mutationName, "refundMethod", "$refundMethod" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                    jsonWriter.setValue("/json/refundMethod/originalPaymentMethodsRefund", "false", JsonFormat.BOOLEAN); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }

            //Violation
            else
            {
                // Setting both values is rejected.
                if (!StringUtils.isEmpty(context.getValue("RefundMethodOriginalPaymentMethodsRefund"))) //$NON-NLS-1$
                    throw ErrorFactory2.invalidInput("Input {0} or {1} must be set for {2} procedure, but not both at the same time.", "RefundMethodStoreCreditRefundExpiresAt", "RefundMethodOriginalPaymentMethodsRefund", "OrderCancel"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
        }
    }

    /**
     * FulfillmentOrderMerge.FulfillmentOrderMergeInput.MergeIntents
     * @param parentRowSet the records to handle
     * @return the line item quantities per fulfillment order id
     */
    private Hashtable parseMergeIntents(String parentRowSet) throws ProtocolException
    {
        Hashtable fulfillmentOrderMergeInputs = new Hashtable();

        ValueMap[] records = null;
        try {
            // Records are looked up in the MergeIntents table; no rows at all is an error.
            records = ChildRecordFinder.findRecords(shopConfig.getEnvironment(), parentRowSet, "MergeIntents", "test", true, true);//$NON-NLS-1$ //$NON-NLS-2$
        } catch (Exception ex) {throw ExceptionFactory.fromException(ex);}

        if (records == null || records.length == 0)
            throw ErrorFactory2.invalidInput("The {0} parameter must not contain an empty aggregate or temporary table.", "MergeIntents");  //$NON-NLS-1$//$NON-NLS-2$

        for(int i = 0; i < records.length; i++) {
            String fulfillmentOrderId = records[i].get("fulfillmentorderid");  //$NON-NLS-1$
            if(StringUtils.isEmpty(fulfillmentOrderId))
            {
                String message = ErrorFactory2.message("{0} cannot be null or empty.", new Object[] {"fulfillmentOrderId"}).withCode(ErrorFactory2.INVALID_INPUT).build(); //$NON-NLS-1$ //$NON-NLS-2$
                throw ExceptionFactory.create(message);
            }

            String fulfillmentOrderLineItemId = records[i].get("fulfillmentorderlineitemid");//$NON-NLS-1$
            if(StringUtils.isEmpty(fulfillmentOrderLineItemId))
            {
                String message = ErrorFactory2.message("{0} cannot be null or empty.", new Object[] {"fulfillmentOrderLineItemId"}).withCode(ErrorFactory2.INVALID_INPUT).build(); //$NON-NLS-1$ //$NON-NLS-2$
                throw ExceptionFactory.create(message);
            }

            String fulfillmentOrderLineItemQuantityStr = records[i].get("fulfillmentorderlineitemquantity");//$NON-NLS-1$
            // A missing or unparsable quantity becomes 0 and is rejected; negative values pass
            // this check.
            int fulfillmentOrderLineItemQuantity = StringUtils.toInt(fulfillmentOrderLineItemQuantityStr, 0);
            if (fulfillmentOrderLineItemQuantity == 0)
                throw ErrorFactory2.invalidInput("The value of fulfillmentOrderLineItemQuantity must be greater than 0"); //$NON-NLS-1$

            if (!fulfillmentOrderMergeInputs.containsKey(fulfillmentOrderId))
                fulfillmentOrderMergeInputs.put(fulfillmentOrderId, new Hashtable());

            Hashtable orderItemMergeIntents = (Hashtable) fulfillmentOrderMergeInputs.get(fulfillmentOrderId);
            // Repeated rows for the same order and line item add up; for example, quantities 2 and
            // 3 are sent as 5.
            if (orderItemMergeIntents.containsKey(fulfillmentOrderLineItemId)) {
                int itemQuantity = (int) orderItemMergeIntents.get(fulfillmentOrderLineItemId);
                orderItemMergeIntents.put(fulfillmentOrderLineItemId,
                                          itemQuantity + fulfillmentOrderLineItemQuantity);
            }
            else
                orderItemMergeIntents.put(fulfillmentOrderLineItemId, fulfillmentOrderLineItemQuantity);
        }

        return fulfillmentOrderMergeInputs;
    }
}
