package VelviMex;

/**
 * Base implementation for JSON-based GraphQL mutation operations.
 *
 * <p>
 * Extends {@link AbstractJsonDataQuery} to provide write-specific helpers,
 * including mutation-name lookup and commit behavior.
 * </p>
 */
public abstract class AbstractMutationOperation extends AbstractJsonDataQuery {

    /**
     * Creates a data query configured for mutation execution.
     *
     * @param forDomain flag passed on to the base query
     */
    public AbstractMutationOperation(boolean forDomain) {
        super(forDomain);
    }

    /**
     * Starts the mutation and flushes the session when {@link #requiresCommit()} says so.
     *
     * @param context execution context for the current mutation
     * @throws ProtocolException if execution or commit fails
     */
    @Override
    public void start(ExecutionContext context) throws ProtocolException {
        // The base start runs first, and the flush happens only after it. The default
        // requiresCommit returns false, so only subclasses that override it flush.
        super.start(context);

        if (requiresCommit()) {
            try {
                session.flush();
            } catch (Exception e) {
                // Any flush failure comes back through ExceptionFactory.wrap as a
                // ProtocolException.
                throw ExceptionFactory.wrap(e);
            }
        }
    }

    /**
     * Copies mutation metadata and loads table metadata into the execution context.
     *
     * @param context execution context for the current mutation
     * @param query   query node used to build the mutation spec
     * @param tag     tag of the hosted protocol
     * @throws ProtocolException if metadata cannot be loaded
     */
    @Override
    protected void start(ExecutionContext context, Query query, String tag) throws ProtocolException {
        // When delegated, none of the mutation setup below runs, and the base handles the whole
        // start.
        if (delegated) {
            super.start(context, query, tag);
            return;
        }

        // These are read from the context on every call, even when no metadata is loaded
        // afterwards.
        tableName = context.getString("table");
        mutationParams = (ArgumentList)context.getObject("mutationParams");

        String key = ConnectionUtil.normalizeName(query.getName());
        // An empty normalized name skips the describe call and leaves tableMetadata as it was.
        if (!StringUtil.isEmpty(key)) {
            DataSession session0 = session.getDataSession();
            QuerySpec spec = QuerySpec.fromName(key).build();
            try {
                // A describe failure is wrapped the same way as a flush failure.
                tableMetadata = session0.describe(spec);
            } catch (Exception e) {
                throw ExceptionFactory.wrap(e);
            }
        }
    }

    /**
     * Returns the property used to resolve the mutation operation name.
     *
     * @return the property key for the mutation operation name
     */
    @Override
    protected String getNameKey() {
        return "other:mutationName";
    }

    /**
     * Returns the property used to resolve the mutation operation identifier.
     *
     * @return the property key for the mutation operation identifier
     */
    @Override
    protected String getOperationKey() {
        return "MutationOperationName";
    }

    /**
     * Sets an argument on the field at the path in the mutation document (on "/": declares the
     * operation variable with its type).
     *
     * @param path  the path of the field
     * @param name  the name of the argument (or variable)
     * @param value the value of the argument (or the type of the variable)
     */
    @Override
    protected void record(String path, String name, String value) {
        mutationDocument.addEntry(path, name, value);
    }

    /**
     * Adds the field at the path to the mutation document.
     *
     * @param path the path of the field
     */
    @Override
    protected void record(String path) {
        mutationDocument.addEntry(path);
    }

    /**
     * Adds a fragment spread at the path to the mutation document.
     *
     * @param path the path of the spread; its last segment names the fragment
     */
    @Override
    protected void recordFragmentSpread(String path) {
        mutationDocument.addFragmentSpreadEntry(path);
    }

    /**
     * Resolves the argument-list type key used during mutation resolution.
     *
     * @param context context that contains the current mutation state
     * @param index   zero-based position of the argument list to resolve
     * @return the property key used to resolve the argument-list type
     */
    @Override
    protected String getArgumentListKey(ArgumentContext context, int index) {
        // An empty property falls back to the base key.
        String key = context.getString("other:mutationArgListOfType");
        if (StringUtil.isEmpty(key))
            return super.getArgumentListKey(context, index);
        else
            return key;
    }

    /**
     * Resolves the mutation implementation key for the current table column.
     *
     * @param column column whose mutation definition should be resolved
     * @return the property key used to resolve the mutation implementation
     */
    @Override
    protected String getMutationKey(ColumnDefinition2 column) {
        // Starts empty, so a mutation type not listed below falls back to the base key.
        String key = "";
        if (mutationType == MutationType.INSERT)
            key = column.getString("other:insertMutation");
        else if (mutationType == MutationType.DELETE)
            key = column.getString("other:deleteMutation");
        else if (mutationType == MutationType.UPDATE)
            key = column.getString("other:updateMutation");
        else if (mutationType == MutationType.UPSERT)
            key = column.getString("other:upsertMutation");

        if (StringUtil.isEmpty(key))
            return super.getMutationKey(column);
        else
            return JsonParser.splitFirstSegment(key)[1];
    }

    /**
     * Indicates whether the mutation should be committed after execution.
     *
     * @return {@code true} when the data session should be flushed
     * @throws ProtocolException if the commit decision cannot be evaluated
     */
    protected boolean requiresCommit() throws ProtocolException {
        // Returning false means start never flushes unless a subclass overrides this.
        return false;
    }

    // The members of AbstractJsonDataQuery under the names the mutation subclasses override.

    @Override
    protected JsonReaderBase createReader(ExecutionContext context, java.util.ArrayList<String> paths,
            java.util.Hashtable<String, String> mappings, ResponseErrorParser errorParser, ReaderOptions options)
            throws BaseException {
        return createReader((OperationContext) context, paths, mappings, errorParser, (ResponseStream) options);
    }

    @Override
    protected StatusResponseHandler createStatusHandler() throws BaseException {
        return getStatusHandler();
    }

    @Override
    protected void handleErrors(java.util.ArrayList<BaseException> errors, BaseException exception) throws BaseException {
        java.util.ArrayList<ProtocolException> list = null;
        if (errors != null) {
            list = new java.util.ArrayList<ProtocolException>();
            for (BaseException error : errors)
                list.add(error == null ? null : ExceptionFactory.wrap(error));
        }
        handleErrors(list, exception == null ? null : ExceptionFactory.wrap(exception));
    }

    /** Throws the first error that is not a known one, keeps them all otherwise (see the base). */
    protected void handleErrors(java.util.ArrayList<ProtocolException> errors, ProtocolException exception) throws ProtocolException {
        try {
            super.handleErrors(errors == null ? null : new java.util.ArrayList<BaseException>(errors), exception);
        } catch (BaseException e) {
            throw ExceptionFactory.wrap(e);
        }
    }

    @Override
    protected boolean isNotFound(BaseException error) {
        return isKnownError(ExceptionFactory.wrap(error));
    }

    /** Whether the error is one the mutation lets pass (a NOT_FOUND). */
    protected boolean isKnownError(ProtocolException error) {
        return super.isNotFound(error);
    }

    @Override
    protected String resolveValue(ExecutionContext context, String name) throws BaseException {
        return processInputValue(name, super.resolveValue(context, name));
    }

    /** The value sent for an input; as given. */
    public String processInputValue(String propertyName, String inputValue) {
        return inputValue;
    }

    @Override
    protected FieldCollector getColumnDefinitions(String tableName) throws BaseException {
        return getFieldCollector(tableName);
    }

    /** The columns of a table-valued input's rows. */
    protected FieldCollector getFieldCollector(String graphQLType) throws ProtocolException {
        try {
            return super.getColumnDefinitions(graphQLType);
        } catch (BaseException e) {
            throw ExceptionFactory.wrap(e);
        }
    }

    @Override
    protected boolean addTempRowColumns(String dummyName, int objectDepth, FieldCollector columns, String row,
            ResultCursor rows) throws BaseException {
        return processNode(dummyName, objectDepth, columns, row, rows);
    }

    /** Writes the values of one row of a table-valued input; false when it has none. */
    protected boolean processNode(String graphQLType, int nestLevel, FieldCollector nodeMetaData, String currentPath,
            ResultCursor rs) throws ProtocolException {
        try {
            return super.addTempRowColumns(graphQLType, nestLevel, nodeMetaData, currentPath, rs);
        } catch (BaseException e) {
            throw ExceptionFactory.wrap(e);
        }
    }

    /** The rows per batch item of the mutation (its name is the root name, set by now). */
    @Override
    public int defaultRepeatCount() {
        mutationName = rootName;
        return getRowsPerBatch();
    }
}
