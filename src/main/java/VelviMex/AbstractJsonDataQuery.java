/*
 * Turns a procedure's or mutation's argument list into one GraphQL request, sends it and maps the
 * response back to argument names. run calls initialize, where init binds the connection, query,
 * arguments and required inputs, and then collectRows, which calls processRow once per row.
 * processRow puts input values into jsonWriter as variables, puts output fields into queryBuilder
 * through target, and maps each response path to a name. buildRequest joins query and variables
 * into the body, and handleErrors either throws or hands errors to a StatusResponseHandler.
 * rowIndex, repeatCount and the shared repeatCounter give repeated rows distinct '_n_' variable
 * names and aliases.
 */
package VelviMex;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Base class for queries that send a GraphQL request and read the JSON response.
 */
public abstract class AbstractJsonDataQuery implements AuthHandler
{    
    /**
     * Name of the root field that the rows are aliased under. configureProcedure takes it from the
     * procedure, and init then replaces it with the context value under getEntityName's key unless
     * that value is missing.
     */
    protected String              rootName;
    protected JsonWriter          jsonWriter = new JsonWriter();
    protected ExecutionContext    context;
    /**
     * Input names the caller supplied, matched case-insensitively. processRow writes an input
     * whose value is null only when its name is in this list, and skips it otherwise.
     */
    protected ArrayList<String>   inputNames;
    protected ConnectionSettings  connection;
    /**
     * Read from the connection property UseColumnNameAsGraphQLAlias, defaulting to true. When set,
     * relative output paths go through resolvePath with the argument name, and buildRequest passes
     * true as toGraphQL's arrayRoot.
     */
    protected boolean             useColumnNameAsAlias;
    protected MutationType    operation = MutationType.UNKNOWN;     
    /**
     * Set from query.isStoredProcedure in init, then overwritten from enabled in initialize. When
     * true, errors go to statusHandler instead of being thrown, and the reader does not fail on
     * errors.
     */
    protected boolean             batched;    
    /**
     * Index of the row processRow is building. Only collectRows advances it, after each row, so
     * each row's '_n_' suffix differs within one run.
     */
    protected int                 rowIndex;
    protected GraphQLQueryBuilder queryBuilder = new GraphQLQueryBuilder();
    // Matches "{name}" placeholders, skipping numeric ones such as "{0}".
    private final static PlaceholderPattern PLACEHOLDER = 
            new PlaceholderPattern("\\{(?!\\d+\\})([^}]+)\\}");
   
    protected String              procedureName;
    protected ArgumentList        argumentList; 
    protected TemporaryTableResolver tableResolver;
    protected StatusResponseHandler statusHandler;
    protected ArrayList<BaseException> errors;
    /**
     * Chooses how parsed response errors reach handleErrors: the parser's full list, or only its
     * single getError wrapped in a one-item list.
     */
    private final boolean useErrorList;
        
    /**
     * A value above zero turns on the '_n_' row prefixes and the shared depth-0 counter. init sets
     * it to 1 in ITERATOR mode and to defaultRepeatCount, 0 here, otherwise.
     */
    protected int                 repeatCount = 0;
    /**
     * Created once by createCounter for the first top-level list or temporary table and then
     * reused, so one position carries across rows. collectRows repeats PARAMETER rows while it has
     * more.
     */
    private RepeatCounter               repeatCounter;
    protected Mode                mode = Mode.PARAMETER;
    protected ResultCursor        cursor;   

    /**
     * useErrorCollection fixes useErrorList for the life of the instance.
     */
    public AbstractJsonDataQuery(boolean useErrorCollection)
    { useErrorList = useErrorCollection;  }
    
    @Override
    public void run(ExecutionContext context) 
            throws BaseException
    {       
        // initialize runs bind (init plus field copies), then validate, then copies enabled into
        // batched. Every later step reads the state it sets.
        initialize((OperationContext) context);        
                        
        ArrayList<String> paths = new ArrayList<String>(); 
        Hashtable<String, String> pathColumnTable = 
                new Hashtable<String, String>();   
        
        // Temporary-table state opened while collecting rows is released even when a row throws,
        // and before any request is built.
        try
        { collectRows(context, paths, pathColumnTable); }
        finally
        { tableResolver.release(); }
            
        ResponseErrorParser errorParser = createErrorParser();  
        JsonReaderBase resultReader; 
        
        // Only batched runs get a status handler, which both the reader and handleErrors use; the
        // finally block below completes it.
        if(batched)
        {
            statusHandler = createStatusHandler();
            resultReader = createReader(context, paths, pathColumnTable, 
                    errorParser, statusHandler);
        }
        else
        {
            resultReader = createReader(context, paths, pathColumnTable, 
                    errorParser, null);
        }
        
        RequestStatement request = createStatement(queryBuilder, jsonWriter, resultReader);
        // A send failure is held rather than thrown, so parsed GraphQL errors are weighed first;
        // handleErrors decides which one wins.
        BaseException exception = null;
        
        try
        { execute(request); }
        catch(BaseException e)
        { exception = e; }
        
        try
        {
            // Without the error list only the parser's single error is considered, and a null
            // getError leaves list null, which handleErrors treats like no errors. The finally
            // block completes the status handler in batched runs even if handleErrors throws.
            if(!useErrorList)
            {
                ArrayList<BaseException> list = null;
                if(errorParser.getError() != null)
                {
                    list = new ArrayList<BaseException>();
                    list.add(errorParser.getError());
                }            
                handleErrors(list, exception);
            }
            else
            { handleErrors(errorParser.getErrors(), exception); }
        }
        finally
        { if(batched) statusHandler.complete(context); }
    }
    
    /**
     * Binds the run to the context: it reads the 'connection' and 'query' attributes, sets up
     * arguments via prepare, resolves rootName and checks required inputs. It then picks
     * repeatCount and, in ITERATOR mode, opens the row cursor. A missing required input throws
     * here, before any row is built.
     */
    protected void init(ExecutionContext context) throws BaseException
    {
        this.context = context;     
        tableResolver = new TemporaryTableResolver(this.context);
        connection = (ConnectionSettings)this.context.getAttribute(
                "connection");
        Query query = (Query)context.getAttribute("query"); 
        operation = query.getOperation();
        // Stored procedures get status handling and the parameter checks in collectRequiredInputs.
        batched = query.isStoredProcedure();
        useColumnNameAsAlias = StringUtil.toBoolean(
                connection.getProperty("UseColumnNameAsGraphQLAlias"),
                true);
        
        String key = getEntityName();
        // prepare must run before rootName and inputNames are resolved, because it fills
        // argumentList and procedureName, which both use.
        prepare(context, query, key);   
        rootName = StringUtil.valueOrDefault(context.getValue(key), rootName);
        inputNames = collectRequiredInputs(this.context, procedureName, 
                argumentList); 
        
        // ITERATOR mode reads values from a cursor over the query block's temporary table.
        // repeatCount 1 turns on the '_n_' prefixes, so each cursor row gets its own variables and
        // alias. Failures while opening the cursor are wrapped.
        if(mode == Mode.ITERATOR)
        {
            repeatCount = 1;
            // the rows iterated are those of the statement's temporary table
            try
            { cursor = connection.openSession().select(QuerySpec.of(Names.tableName(query.getBlock())).build()); }
            catch(Exception e)
            { throw ExceptionFactory.wrap(e); }
        }
        else
            repeatCount = defaultRepeatCount();
    }
    
    /**
     * Looks the procedure up through findProcedure, then copies its root name for key, its name,
     * and its arguments as ConnectionUtil reports them for its catalog, schema and name.
     */
    protected void configureProcedure(ExecutionContext context, Query query,
            String key) throws BaseException
    {
        ProcedureInfo procedure = findProcedure(connection, query);          
        rootName = procedure.getRootName(key);
        procedureName = procedure.getName();
        argumentList = ConnectionUtil.getArguments(context, procedure.getCatalog(), 
                procedure.getSchema(), procedure.getName());
    }
    
    protected void collectRows(ExecutionContext context, ArrayList<String> paths, 
            Hashtable<String, String> pathColumnTable) throws BaseException
    {
        // PARAMETER builds at least one row from context values and repeats while the shared
        // repeatCounter has more. With repeatCount 0, createCounter never creates that counter, so
        // exactly one row is built. ITERATOR builds one row per cursor row and moves the cursor
        // before each, so resolveValue reads that row.
        switch(mode)
        {
        case PARAMETER:                        
            do
            { 
                prepareJob((OperationContext) context, paths, pathColumnTable);
                rowIndex++; 
            }
            while(repeatCounter != null && repeatCounter.hasNext());            
            break;
        case ITERATOR:
            // A fresh counter bounded by the cursor's row count, kept separate from repeatCounter.
            RepeatCounter counter = new RepeatCounter(cursor.getRowCount(), 1);         
            while(counter.hasNext())   
            {
                cursor.moveNext();               
                prepareJob((OperationContext) context, paths, pathColumnTable);   
                rowIndex++; 
                counter.next();
            } 
            break;
        }
    }    
    
    protected StatusResponseHandler createStatusHandler() throws BaseException
    { return new StatusResponseHandler(argumentList); }
    
    // Input arguments become GraphQL variables, output arguments become
    // response paths that are mapped back to their argument names.
    protected void processRow(ExecutionContext context, ArrayList<String> paths, 
            Hashtable<String, String> pathColumnTable) 
            throws BaseException
    {      
        // With repeatCount above 0 and rowIndex 2, the suffix is '_2_' and the root becomes '_2_:'
        // plus rootName, an alias that keeps repeated root fields apart. Otherwise the suffix is
        // '' and the root is plain rootName.
        String rowSuffix = rowSuffix(rowIndex), rootPath = prefixedRoot(rowSuffix);      
        ArgumentDescriptor argument;                 
        String path, dataPath, relativePath, value, responsePath;
        String inputVariable, inputVariablePath;
        String basePath;
        String name;
        String fragment;
        String rootPrefix = "/json/";          
        // Common prefix of all of this row's output paths, narrowed by commonPath. It becomes the
        // reader path for the row.
        String lowestPath = null;   
        
        for(int i = 0; i < argumentList.size(); i++)
        {
            argument = argumentList.getItem(i);
            name = argument.getName();
            relativePath = argument.getProperty("other:relativePath");
            
            if(argument.getDirection() == 1)
            {
                value = resolveValue(context, name);
                
                // A missing value is skipped unless the caller named the input; then it is still
                // written, and addArgumentValue writes it as JSON null.
                if(value == null)
                {
                    if(!StringUtil.contains(inputNames, name, true))
                        continue;
                }
                
                inputVariable = argument.getProperty("other:argumentName");
                
                // Inputs without other:argumentName get neither a variable nor a value.
                if(!StringUtil.isNullOrEmpty(inputVariable))
                {
                    basePath = '/' + rootPath;
                    
                    if(!StringUtil.isNullOrEmpty(relativePath))
                        basePath += '/' + relativePath;
                    
                    // Trace for rowSuffix '_0_', rootName 'create' and argumentName 'input': the
                    // variable path is '_0_input', so $_0_input is declared at '/' with the
                    // other:inputType type and bound to argument 'input' at '/_0_:create'. Its
                    // value is written under '/json/_0_input', plus '/' and other:inputPath when
                    // that is set.
                    inputVariablePath = buildKey(
                            rowSuffix, argument);  
                    dataPath = rootPrefix + inputVariablePath;
                    
                    responsePath = argument.getProperty("other:inputPath");
                    
                    if(!StringUtil.isNullOrEmpty(responsePath))
                        dataPath += '/' + responsePath;  
                    
                    path = argument.getProperty("other:inputType");
                    // Variable declarations go at '/', the operation itself. The field-level
                    // binding that follows names the same $ variable.
                    addVariable("/", '$' + inputVariablePath, path);   
                    
                    addVariable(basePath, inputVariable, 
                            '$' + inputVariablePath);   
                    
                    addArgumentValue(argument, argument.getDataType(), 
                            dataPath, value, null, null, 0);
                }
            }
            else if(argument.getDirection() == 4
                    || argument.getDirection() == 3)
            {
                responsePath = argument.getProperty("other:responsePath"); 
                boolean byResponsePath = !StringUtil.isNullOrEmpty(responsePath);
                
                // other:responsePath takes precedence. Without it an output needs
                // other:relativePath, or it is left out of both the request and the mapping.
                if(byResponsePath)
                    path = responsePath;
                else
                {
                    if(StringUtil.isNullOrEmpty(relativePath))
                        continue;
                                        
                    path = relativePath;
                    
                    // With aliasing on, resolvePath combines the relative path with the argument
                    // name; responsePath values are used as given.
                    if(useColumnNameAsAlias)
                        path = BaseQueryBuilder.resolvePath(path, name);
                }       
                
                // Every output path hangs under the row's root alias, e.g. '/_0_:create/id' for
                // relative path 'id'.
                path = '/' + rootPath + '/' + path;
                fragment = argument.getProperty("other:fragment");
                
                // A fragment is split on spaces and its second word taken as the fragment name;
                // the spread is recorded at path/name and the text is added to queryBuilder. Any
                // failure there is reported as an incorrect fragment. Without a fragment, only
                // relative-path outputs add a field, so responsePath outputs are mapped but not
                // requested.
                if(!StringUtil.isNullOrEmpty(fragment))
                {                    
                    try 
                    {
                        String[] parts = StringUtil.split(
                                fragment, " ");                    
                        String fragmentName = parts[1];
                        addFragmentPath(path + '/' + fragmentName);
                        queryBuilder.addFragment(fragmentName, fragment);
                    }
                    catch (Exception e) 
                    {
                        throw ExceptionFactory.create(new ErrorInfo2(
                                "The fragment other:other:fragment\"" + fragment
                                + "\" is not correct."));
                    }
                }
                else if(!byResponsePath)
                    addPath(path);
                
                // The normalized path, prefixed with '/json/data/', is the key the reader maps to
                // the argument's name.
                path = BaseQueryBuilder.normalizePath(path);
                pathColumnTable.put("/json/data/" + path, name);
                lowestPath = commonPath(lowestPath, path);
            }
        }   
        
        // A row with no mapped outputs falls back, through valueOrDefault, to the row suffix or
        // rootName. Either way, paths gains exactly one entry per processRow call.
        lowestPath = StringUtil.valueOrDefault(lowestPath, StringUtil.valueOrDefault(
                rowSuffix, rootName)); 
        paths.add("/json/data/" + lowestPath);        
    }    
    
    protected String resolveValue(ExecutionContext context, String name)
            throws BaseException
    {
        // In ITERATOR mode the value comes from the current cursor row by column name, so
        // collectRows must already have moved the cursor.
        if(mode == Mode.ITERATOR)
            return cursor.getString(cursor.findColumn(name));
        
        return context.getValue(name);
    }
   
    /**
     * getQueryName and getEntityName end in getOperationName and getQueryNodeName, both null here;
     * either link of each chain can be overridden.
     */
    protected String getQueryName() { return getOperationKey(); }    
    
    protected String getEntityName() { return getNameKey(); }
    
    protected void addVariable(String path, String variableName,
                String type) { record(path, variableName, type); }
    
    protected void addPath(String value) { record(value); }
    
    protected void addFragmentPath(String value) { recordFragmentSpread(value); }
    
    /**
     * For suffix '_1_' and argumentName 'input' the variable path is '_1_input'.
     */
    protected String argumentPath(String rowSuffix,
                ArgumentDescriptor argument)
    {
        return rowSuffix + argument.getProperty("other:argumentName");
    }
    
    public static enum Mode
    {
        ITERATOR,
        PARAMETER;
    }
    
    public int defaultRepeatCount()
    { return 0; }    
    
    public void setMode(Mode mode)
    { this.mode = mode; }  
    
    /**
     * Top-level (depth 0) counters share repeatCounter when repeatCount is above 0, so a list or
     * temporary table consumed across rows resumes where the last row stopped. The count given on
     * first creation is kept and later counts are ignored. Nested levels always get a fresh
     * counter over count items.
     */
    private RepeatCounter createCounter(int depth, int count)
    {        
        if(depth == 0 && repeatCount > 0)
        {
            if(repeatCounter == null)
                repeatCounter = new RepeatCounter(count, repeatCount);
            
            return repeatCounter;
        }
        
        return new RepeatCounter(count);        
    }
    
    /**
     * rowIndex 3 gives '_3_' when repeatCount is above 0, and '' otherwise.
     */
    protected String rowSuffix(int rowIndex)
    { return repeatCount > 0 ? ("_" + rowIndex + "_") : ""; }
    
    /**
     * Suffix '_3_' and root 'create' give '_3_:create', GraphQL alias syntax; an empty suffix
     * gives rootName alone.
     */
    protected String prefixedRoot(String rowSuffix)
    { return rowSuffix.length() > 0 ? rowSuffix + ':' + rootName : rootName; }    
    
    /**
     * A catalog or schema missing from the query's specification falls back to the connection's.
     * Exactly one match is returned; several raise an ambiguity error and none a not-found error.
     * Every failure, these included, leaves through ExceptionFactory.wrap.
     */
    public static ProcedureInfo findProcedure(ConnectionSettings connection,
                    Query query) throws BaseException
    {
        String catalog, schema, name;
        
        try
        {
            QuerySpec specification = query.getSpecification();
            catalog = schema = name = null;
            
            if(specification != null)
            {
                catalog = specification.getCatalog();
                schema = specification.getSchema();
                name = specification.getName();
            }
            
            if(StringUtil.isNullOrEmpty(catalog))
            {
                if(!StringUtil.isNullOrEmpty(connection.getCatalog()))
                    catalog = connection.getCatalog();
            }
            
            if(StringUtil.isNullOrEmpty(schema))
            {
                if(!StringUtil.isNullOrEmpty(connection.getSchema()))
                    schema = connection.getSchema();
            }
                
            ProcedureInfo[] pt = connection.findProcedures(catalog, schema, name);
            
            if(pt.length == 1)
            {
                return pt[0];
            }
            else
            {
                if(pt.length > 0)
                {
                    throw ExceptionFactory.create(new ErrorInfo2.ErrorMessageBuilder().
                            format("Procedure '{0}' is " + "ambiguous. Please specify " +
                            "the catalog and schema.", name).build());
                }
                else
                {
                    throw ExceptionFactory.create(ErrorMessages.format(
                        "Could not find a Procedure matching: {0}", name).build());
                }
            }
        }
        catch(Exception e)
        { throw ExceptionFactory.wrap(e); }	
    }    
    
    /**
     * Starts from the context's input names. For stored procedures it adds the parameters named by
     * the query's input specification, or else by the 'parameters' batch info. It then throws one
     * error listing every required input not supplied; names compare case-insensitively. For
     * required 'id' and 'title' both missing, the message ends 'are not specified: id, title'.
     */
    public static ArrayList<String> collectRequiredInputs(
            ExecutionContext context, String procedureName, 
            ArgumentList argumentList) throws BaseException
    {        
        ArrayList<String> inputNameTable = new ArrayList<String>();
        StringUtil.addAll(inputNameTable, context.getInput().getNames());
        Query query = (Query)context.getAttribute("query");
        BatchInfo batchInfo = (BatchInfo)context.getAttribute("parameters");
        boolean stored = query.isStoredProcedure();
        
        if(stored)
        {
            if(query.getInputSpecification() != null)
            {
                String name;
                
                for(Expression2 expression : query.getInputSpecification().getExpressions())
                {
                    // A leading '@' is dropped, so '@id' is checked as 'id'.
                    name = StringUtil.trimLeading(expression.getText(), '@');  
                    checkStoredProcParam(procedureName, argumentList, name, 
                           inputNameTable);
                }
            }
            else if(batchInfo != null)
            {
                for(ParameterInfo parameterInfo : batchInfo)
                {
                    checkStoredProcParam(procedureName, argumentList, 
                        parameterInfo.getName(), inputNameTable);
                }                
            }
        }        
                
        StringBuilder inputBuilder = new StringBuilder();
        String name;
        ArgumentDescriptor argument;
        boolean exists;
        
        for(int i = 0; i < argumentList.size(); i++)
        {
            argument = argumentList.getItem(i);
            name = argument.getName();
            exists = StringUtil.contains(inputNameTable, name, true);
            
            // Only required arguments with direction 1 count here; each missing one after the
            // first is preceded by ', '.
            if(argument.getDirection() == 1 
                    && argument.isRequired() && !exists)
            {
                if(inputBuilder.length() > 0)
                    inputBuilder.append(", ");
            
                inputBuilder.append(argument.getName());
            }
        }
        
        if(inputBuilder.length() > 0)
        {    
            String entityName;
            
            // The message names either a stored procedure or the operation name ConnectionUtil
            // gives for the query's operation.
            if(stored)
                entityName = "'" + procedureName + "' stored procedure";
            else
            {
                MutationType operation = query.getOperation();
                entityName = "'" + procedureName + "' " 
                        + ConnectionUtil.getOperationName(operation) + " operation"; 
            }
            
            throw ExceptionFactory.create(
                new ErrorInfo2.ErrorMessageBuilder().message("The required " 
                        + "input parameters for executing the " + entityName 
                        + " are not specified: " + inputBuilder).code(
                        ErrorFactory2.INVALID_INPUT).build());
        }        
         
        return inputNameTable;
    }
    
    /**
     * A name must match, case-insensitively, an argument with direction 1, or the call fails
     * naming the procedure; empty names are ignored. Each accepted name is added to the table
     * once.
     */
    private static void checkStoredProcParam(String procedureName, 
            ArgumentList argumentList, String name, 
            ArrayList<String> inputNameTable) 
            throws BaseException
    {
        if(StringUtil.isNullOrEmpty(name))
            return;
            
        boolean found = false;
                            
        ArgumentDescriptor argument2;
        
        for(int j = 0; j < argumentList.size(); j++)
        {
            argument2 = argumentList.getItem(j);

            if(!StringUtil.equalsIgnoreCase(argument2.getName(), name))
                continue;

            if(argument2.getDirection() == 1)
            {
                found = true; break;
            }
        }

        if(!found)
        {
            throw ExceptionFactory.create(
                    new ErrorInfo2.ErrorMessageBuilder().message("Unrecognized " +
                    "parameter '" + name + "' for the '" + procedureName +
                    "' stored procedure.").build());
        }
        
        if(!StringUtil.contains(inputNameTable, name, true))
            inputNameTable.add(name);
    }
	
    /**
     * Returns the shared leading segments of two '/'-separated paths, compared case-insensitively
     * and taken from second: first 'a/b/c' and second 'A/b/d' give 'A/b'. A null second returns
     * first unchanged, and a null first starts from second's segments, joined by joinRange up to
     * index length - 1.
     */
    public String commonPath(String first, String second)
    { 
        if(second == null)
            return first;
        
        String[] pathA = StringUtil.splitPath(second, true, "/", true);
        String[] pathB = StringUtil.splitPath(first, true, "/", true);
        
        if(first == null)
            return StringUtil.joinRange("/", pathA, 0, pathA.length - 1);
        
        int length = Math.min(pathA.length, pathB.length);
        ArrayList<String> commonPath = new ArrayList<String>();
        
        for(int i = 0; i < length; i++)
        {
            if(!StringUtil.equalsIgnoreCase(pathA[i], pathB[i]))
                break;
            
            commonPath.add(pathA[i]);
        }
        
        return StringUtil.join("/", commonPath);
    }     

    @Override
    public String getDescription()
    { return null; }
           
    protected Transport createTransport(
            ConnectionSettings connection) throws BaseException { return createBaseRequest(connection); }
    
    protected ResponseErrorParser createErrorParser()
            throws ProtocolException { return getErrorParser(); }        
    
    /**
     * Batched runs never throw here: the first parsed error, or failing that the send exception,
     * goes to statusHandler. Otherwise a parsed error that is not NOT_FOUND is thrown, a list made
     * only of NOT_FOUND errors is kept for getErrors, and the send exception is thrown only when
     * no errors were parsed.
     */
    protected void handleErrors(ArrayList<BaseException> errors,
            BaseException exception)
            throws BaseException
    {
        if(batched)
        {
            if(errors != null && errors.size() > 0)
                statusHandler.reportError(context, 
                        errors.get(0));
            else if(exception != null)
                statusHandler.reportError(context, exception);      
        }
        else
        {
            if(errors != null && errors.size() > 0)
            {
                BaseException error;
                
                if((error = findFatalError(errors)) != null)
                    throw error;
                else
                    this.errors = errors;
            } 
            else if(exception != null)
                throw exception;
        }        
    }
    
    /**
     * Returns the first error whose code is not NOT_FOUND, or null when the list is empty or every
     * error is NOT_FOUND.
     */
    protected BaseException findFatalError(
            ArrayList<BaseException> errors)
    {
        for(BaseException error : errors)
        {
            if(!isNotFound(error))
                return error;
        }   
        
        return null;
    }
    
    protected boolean isNotFound(BaseException error)
    { return StringUtil.textMatches(StringUtil.getErrorCode(
                error), "NOT_FOUND", true); }    
    
    public ArrayList<BaseException> getErrors()
    { return errors; }
    
    /**
     * The body is a JSON object with query (the builder's GraphQL text), operationName when the
     * connection has a property under getQueryName's key, and variables, the unformatted
     * jsonWriter text inserted raw. It is sent over createTransport's transport and read by
     * resultReader.
     */
    protected Request buildRequest(GraphQLQueryBuilder queryBuilder, 
            JsonWriter variableWriter, JsonReaderBase resultReader) 
                    throws BaseException
    {        
        JsonWriter requestWriter = new JsonWriter();        
        String query = getQueryName();     
        String operationName = connection.getProperty(query); 
        queryBuilder.setOperationName(operationName);
        boolean arrayRoot = repeatCount > 0 
                || useColumnNameAsAlias;         
        requestWriter.write("/json/query", 
                queryBuilder.toGraphQL(arrayRoot), JsonFormat.STRING);
        
        if(!StringUtil.isNullOrEmpty(operationName))            
            requestWriter.write("/json/operationName", 
                    operationName, JsonFormat.STRING);        
        
        variableWriter.setFormatted(false);            
        String str = variableWriter.toString();

        // When no variable was written, the variables key is left out.
        if(!StringUtil.isNullOrEmpty(str))            
            requestWriter.writeRaw("/json/variables", str);
        
        Transport transport = createTransport(connection);       
        Request request = new Request(transport, resultReader);         
        requestWriter.setFormatted(false);
        request.setBody(requestWriter.toString()); 
        
        return request;
    }
    
    protected void execute(Request request) throws BaseException
    { request.send(); }
    
    protected JsonReaderBase createReader(ExecutionContext context, 
            ArrayList<String> paths, Hashtable<String, String> pathColumnTable,
            ResponseErrorParser errorParser, 
            ReaderOptions options) throws BaseException
    {
        JsonReaderBase resultReader = new JsonReaderBase(context);        
        resultReader.setColumnMap(pathColumnTable);        
        // Errors fail the read only when not batched; in batched runs they go to the status
        // handler instead.
        resultReader.setFailOnError(!batched);
        resultReader.setSkipEmpty(false);
        resultReader.setCaseInsensitive(true);   
        resultReader.setFormat(ReaderFormat.JSON);
        resultReader.setErrorParser(errorParser);
        resultReader.setPaths(paths);        
        resultReader.setOptions(options);       
        return resultReader;
    }
    
    /**
     * Writes one value at path in jsonWriter: null as JSON null, a temporary-table name as an
     * array of row objects, and a simple list as a JSON array of its comma-separated items. An
     * aggregate is written as raw JSON text, and anything else in the format ConnectionUtil picks
     * for the data type. virtualVariable, parentDummyVariable and objectDepth carry the nesting of
     * temporary tables.
     */
    private void addArgumentValue(ArgumentContext argument, int argumentType,
            String path, String value,
            String virtualVariable, String parentDummyVariable, 
            int objectDepth) 
            throws BaseException
    {          
        if(value == null)
            jsonWriter.write(path, null, JsonFormat.NULL);
        else if(TemporaryTableResolver.isTemporaryTable(argument))
        {
            try
            {
                addTempTableRows(argument, path, value, 
                        virtualVariable, parentDummyVariable, objectDepth);
            }
            catch(Exception e)
            { throw ExceptionFactory.wrap(e); }
        }
        else
        {
            String listFormat = getArgumentListKey(argument, 
                        argumentType);
            boolean isAggregate = StringUtil.parseBoolean(argument.getProperty(
                        "other:isAggregate"), false);
        
            if(!StringUtil.isNullOrEmpty(listFormat))
            {
                // An empty string becomes an empty array, not an array holding one empty item.
                if(value.length() == 0)
                {
                    jsonWriter.write(path, "[]", JsonFormat.RAW);
                    return;
                }
                else
                {
                    // 'a,b,c' splits into three items. The counter picks which of them this call
                    // writes, and a shared top-level counter stops at its limit so collectRows can
                    // take the rest in further rows.
                    String items[] = StringUtil.split(value, ",");
                    RepeatCounter counter = createCounter(objectDepth, 
                            items.length);  

                    while(counter.hasNext())
                    { 
                        jsonWriter.write(path + '[' + counter.getPosition() + ']', 
                                items[counter.getIndex()], 
                                ConnectionUtil.getFormat(listFormat, JsonFormat.STRING));
                        counter.next();

                        if(counter.isLimitReached())
                            break;
                    }   

                    return;
                }            
            }                  
                
            // Values marked other:isAggregate are inserted unquoted as JSON text.
            if(isAggregate)
            { jsonWriter.write(path, value, JsonFormat.RAW); }
            else
            { jsonWriter.write(path, value, ConnectionUtil.getFormatForType(argumentType, 
                    JsonFormat.STRING)); }
        }
    }
    
    /**
     * Only arguments marked other:isSimpleList get a list type from PathFormatter; null means the
     * value is not a list.
     */
    protected String simpleListFormat(ArgumentContext argument,
            int argumentType)
    { 
        if(StringUtil.toBoolean(argument.getProperty(
                "other:isSimpleList"), false))
            return PathFormatter.getListType(argumentType);
        
        return null;    
    }
    
    /**
     * Writes the rows of the temporary table named by tableName as objects in the array at path.
     * At depth 0 the counter may be shared, so rows it already passed are skipped first. Nested
     * tables (objectDepth above 0) keep only rows whose ParentId equals the parent's RowId in
     * parentDummyVariable. The cursor is closed in every case.
     */
    private void addTempTableRows(ArgumentContext argument, String path, 
            String tableName, String dummyVariable, String parentDummyVariable, 
            int objectDepth) throws Exception
    { 
        String realTable = tableResolver.resolveTableName(
                tableName, argument);
        String dummyName = PathFormatter.getShortName(tableName);
        FieldCollector columns = getColumnDefinitions(realTable);
        ResultCursor rows = tableResolver.openRows(parentDummyVariable, 
                tableName, argument, columns, true);
        
        try
        {
            // No cursor or no rows writes an empty array.
            if(rows == null || rows.getRowCount() == 0)
            {
                jsonWriter.write(path, "[]", ResultFormat.ARRAY);
                return;
            }
            else
            {            
                String rowId;
                boolean isRecursive = objectDepth > 0;

                // A nested table cannot be matched to its parent rows without the parent's RowId.
                if(isRecursive && StringUtil.isNullOrEmpty(parentDummyVariable))
                {
                    throw ExceptionFactory.create(
                        new ErrorInfo2.ErrorMessageBuilder().format("The RowId " +
                            "column should be specified when inserting to the '{0}' " +
                            "temporary table in order to be referenced by the '{1}'" + 
                            " temporary table.", dummyVariable, dummyName).code(
                            393218).parameter("exception.required_columns", 
                            "RowId").build());
                }

                int row = 0;
                RepeatCounter counter = createCounter(objectDepth, rows.getRowCount());

                // Moves past rows an earlier row already consumed, counting them in row so the
                // first item written lands at [0].
                for(int i = 0; i < counter.getIndex(); i++)
                {
                    rows.moveNext();
                    row++;
                } 

                while(counter.hasNext())
                {
                    boolean added;                    
                    rows.moveNext();

                    if(isRecursive)
                    {
                        int columnIndex = rows.findColumn("ParentId"); 

                        // Each nested row needs a ParentId value. Rows that belong to another
                        // parent are passed over and counted in row.
                        if(columnIndex == -1 
                                || (!rows.hasValue(columnIndex)))
                        {                    
                            throw ExceptionFactory.create(
                                new ErrorInfo2.ErrorMessageBuilder().format("The ParentId " + 
                                "column is missing! The RowId of the '{0}' temporary table should be specified "
                                + "as ParentId when inserting rows to the '{1}' temporary table.",
                                dummyVariable, dummyName).code(
                                393218).parameter("exception.required_columns", 
                                "ParentId").build());
                        }
                        else if(!parentDummyVariable.equals(rows.getString(columnIndex)))
                        { 
                            counter.next(); 
                            row++; 
                            continue; 
                        }
                    }                       	

                    // Array positions stay dense: counter index minus rows passed over, so index 3
                    // after two passed rows writes [1].
                    rowId = path + '[' + (counter.getIndex() - row) + ']';
                    added = addTempRowColumns(dummyName, objectDepth, columns, rowId, rows);

                    // A row with no written columns still appears as an empty object.
                    if(!added)
                        jsonWriter.write(rowId, "{}", JsonFormat.RAW);

                    counter.next();

                    if(counter.isLimitReached())
                        break;
                } 
            }           
        }
        finally
        {            
            if(rows != null)
            { rows.close(); }
        }
    }        
    
    /**
     * Writes each usable column of the current row under row plus its resolved path, skipping
     * RowId, ParentId, columns marked other:skipParameter and columns without a value. The row's
     * RowId is passed down so nested temporary-table columns can select their children. Returns
     * whether anything was written.
     */
    protected boolean addTempRowColumns(String dummyName, int objectDepth, 
            FieldCollector columns, String row, ResultCursor rows) 
            throws BaseException
    {
        boolean added = false;      
        
        for(String columnName : rows.getColumnNames())
        {                    
            if(StringUtil.equalsIgnoreCase(columnName, "RowId") 
                    || StringUtil.equalsIgnoreCase(columnName, "ParentId"))
                continue;                            

            ColumnDefinition2 column = columns.getColumn(columnName);                             

            if(StringUtil.parseBoolean(column.getProperty(
                    "other:skipParameter"), false))
                continue;                        

            int valueIndex = columnIndex(rows, columnName);    

            if(valueIndex == -1)
                continue;                        

            String columnPath = row + '/' 
                    + resolvePathForColumn(
                    column, rows);                                                
            String value = rows.getString(valueIndex);     
            int rowIdIndex = columnIndex(rows, "RowId");
            String dummyId = null;                

            if(rowIdIndex != -1)
                dummyId = rows.getString(rowIdIndex);     

            // Each nested value is one level deeper, so any temporary table in it gets its own
            // counter and the ParentId filter.
            addArgumentValue(column, 
                    column.getDataType(), columnPath, value, dummyName, 
                    dummyId, objectDepth + 1);
            added = true;                    
        } 
        
        return added;
    }
    
    /**
     * Returns -1 both for a missing column and for one without a value, so callers treat both as
     * absent.
     */
    protected static int columnIndex(ResultCursor rows, 
            String columnName) throws BaseException
    { 
        int columnIndex = rows.findColumn(columnName);
        
        if(columnIndex == -1)
            return -1;
        else if(!rows.hasValue(columnIndex))
            return -1;
        
        return columnIndex;
    }
    
    protected FieldCollector getColumnDefinitions(String tableName)
            throws BaseException
    {
        return ConnectionUtil.getColumns(
                connection, tableName);
    }    
    
    /**
     * Column paths come from other:inputPath. When PLACEHOLDER matches, the current row's value of
     * the named column replaces the placeholder: '{Handle}' with Handle 'shirt' gives 'shirt'.
     * Numeric placeholders like '{0}' are not matched. A placeholder whose column is absent or has
     * no value fails with a required-column error.
     */
    protected String resolvePathForColumn(ColumnDefinition2 column,
            ResultCursor rows) throws BaseException
    {
        String inputPath = getMutationKey(column);
        PlaceholderMatch matcher = PLACEHOLDER.match(inputPath);
        
        if(!matcher.matches())
            return inputPath;
            
        String columnName = matcher.group(1);
        int index = rows.findColumn(columnName);
                                           
        if(index != -1 && rows.hasValue(index))
        {
            return StringUtil.replace(inputPath, 
                    matcher.group(0), rows.getString(index));
        }

        throw ExceptionFactory.create(
            new ErrorInfo2.ErrorMessageBuilder().format("The temporary table " + 
                    "column '{0}' required for " + "building the path" +
                    " is missing.", columnName).code(
                    393218).parameter("exception.required_columns", 
                    columnName).build());
    }

    protected String inputPathOf(ColumnDefinition2 column)
    {
        return column.getProperty("other:inputPath"); 
    }    

    // The members above under the names the subclasses use (AbstractMutationOperation,
    // QueryOperationHandler, ShopifyBulkMutation); each default hands on to the other name.

    /** The document as the mutation subclasses fill it (under the mutation root). */
    protected OperationTree mutationDocument = new OperationTree(queryBuilder, true);
    /** The document as the query subclasses fill it (under the query root). */
    protected OperationTree target = new OperationTree(queryBuilder, false);
    /** The arguments of a mutation, as GraphQlArguments stores them under "mutationParams". */
    protected ArgumentList mutationParams;
    protected MutationType mutationType = MutationType.UNKNOWN;
    /** True for a stored procedure call: its arguments come from the procedure, not a mutation. */
    protected boolean delegated;
    protected String tableName;
    protected FieldCollector tableMetadata;
    protected OperationSession session;

    /** The entry the runner reaches (MetadataLoader): start. */
    @Override
    public void process(ExecutionContext context) throws BaseException
    { start(context); }

    /** Runs the operation (see execute). */
    public void start(ExecutionContext context) throws ProtocolException
    { execute((OperationContext) context); }

    /** Sets the operation up: bind (init), then validate; validate may turn the status handling off. */
    protected void initialize(OperationContext context) throws ProtocolException
    {
        bind(context);
        validate(context);
        // From here on run reads batched, so a change validate makes to enabled decides both
        // status handling and whether errors are thrown.
        batched = enabled;
    }

    /** The request's name (mutation or query root), the operation's name (table or procedure), ... */
    protected String mutationName;
    protected String operationName;
    /** The batch items (rows) declared so far; the index of the one being declared. */
    protected int batchCount;
    /** The columns of the table or procedure the operation runs on. */
    protected FieldCollector metadata;
    /** Whether the reader insists on every mapped value (else it is lenient). */
    protected boolean autoComplete;
    /** Whether stored-procedure status rows (Success/Details) are written. */
    protected boolean enabled;
    /** The connection's settings. */
    protected ConnectionSettings shopConfig;

    /**
     * init errors are wrapped as ProtocolException. The copies that follow mirror init's results
     * under the subclass names, so they must come after it.
     */
    public void bind(OperationContext context) throws ProtocolException
    {
        try
        { init(context); }
        catch(BaseException e)
        { throw ExceptionFactory.wrap(e); }
        shopConfig = connection;
        mutationName = rootName;
        Query query = (Query)context.getAttribute("query");
        operationName = ConnectionUtil.normalizeName(query.getName());
        enabled = batched;
        // Metadata already set is kept; otherwise it is tableMetadata, or else the columns loaded
        // by the normalized query name.
        if(metadata == null)
            metadata = tableMetadata != null ? tableMetadata
                    : ConnectionUtil.getColumns(connection, operationName);
    }

    /**
     * Hook run right after bind; it does nothing here.
     */
    protected void validate(OperationContext context) throws ProtocolException
    {
    }

    /**
     * Declares the next batch item (row): its variables, arguments and output paths; batchCount
     * then counts the items declared.
     */
    protected void prepareJob(OperationContext context, ArrayList<String> paths,
            Hashtable mappings) throws ProtocolException
    {
        // batchCount is rowIndex while the row is declared and rowIndex + 1 afterwards, the number
        // of rows declared so far.
        declareQueries(context, paths, mappings);
        batchCount = rowIndex + 1;
    }

    @SuppressWarnings("unchecked")
    protected void declareQueries(OperationContext context, ArrayList<String> paths,
            Hashtable mappings) throws ProtocolException
    {
        batchCount = rowIndex;
        try
        { processRow(context, paths, (Hashtable<String, String>) mappings); }
        catch(BaseException e)
        { throw ExceptionFactory.wrap(e); }
    }

    public int getRowsPerBatch()
    { return 0; }

    /**
     * Subclass names for rowSuffix and prefixedRoot: when rows repeat, index 2 gives '_2_' and
     * '_2_:' plus rootName.
     */
    protected String getBatchPrefix(int index)
    { return rowSuffix(index); }

    protected String getBatchAlias(String prefix)
    { return prefixedRoot(prefix); }

    /**
     * Same -1 rule as columnIndex, with errors wrapped as ProtocolException.
     */
    protected static int findColumn(ResultCursor rows, String name) throws ProtocolException
    {
        try
        { return columnIndex(rows, name); }
        catch(BaseException e)
        { throw ExceptionFactory.wrap(e); }
    }

    /** The reader of the response, handing its rows to the given step (none: the operation's rows). */
    protected JsonReaderBase createReader(OperationContext context, ArrayList<String> paths,
            Hashtable mappings, ResponseErrorParser errorParser, ResponseStream stream)
            throws ProtocolException
    {
        // batchCount becomes rowIndex, the count of rows collected by now. This variant maps
        // through setCopyFields instead of setColumnMap, and routes rows through a ResultPipeline
        // only when a stream is given.
        batchCount = rowIndex;
        JsonReaderBase resultReader = new JsonReaderBase(context);
        resultReader.setCopyFields(mappings);
        resultReader.setFailOnError(!batched);
        resultReader.setSkipEmpty(false);
        resultReader.setCaseInsensitive(true);
        resultReader.setFormat(ReaderFormat.JSON);
        resultReader.setErrorParser(errorParser);
        resultReader.setPaths(paths);
        resultReader.setPipeline(stream == null ? null : new ResultPipeline(stream));
        return resultReader;
    }

    /**
     * The same handler createStatusHandler builds from argumentList, with errors wrapped.
     */
    protected StatusResponseHandler getStatusHandler() throws ProtocolException
    {
        try
        { return new StatusResponseHandler(argumentList); }
        catch(BaseException e)
        { throw ExceptionFactory.wrap(e); }
    }

    /**
     * Sets up the operation's arguments (start): a stored procedure's from its model, a
     * mutation's from the context; a mutation is named after its table.
     */
    private void prepare(ExecutionContext context, Query query, String key)
            throws BaseException
    {
        // operation and batched are copied under the mutation names before start, so an override
        // of start can read them. mutationParams replace the procedure's arguments only when not
        // delegated.
        mutationType = operation;
        delegated = batched;
        session = new OperationSession(connection);
        start(context, query, key);
        if(!delegated && mutationParams != null)
            argumentList = mutationParams;
        // Without a procedure name, the query's name is used, which is what collectRequiredInputs
        // puts in its messages.
        if(procedureName == null)
            procedureName = query.getName();
    }

    /**
     * By default the query is looked up as a stored procedure through configureProcedure.
     */
    protected void start(ExecutionContext context, Query query, String key)
            throws ProtocolException
    {
        try
        { configureProcedure(context, query, key); }
        catch(BaseException e)
        { throw ExceptionFactory.wrap(e); }
    }

    protected String getOperationKey()
    { return getOperationName(); }

    protected String getOperationName()
    { return null; }

    protected String getNameKey()
    { return getQueryNodeName(); }

    protected String getQueryNodeName()
    { return null; }

    /**
     * record and addKey, and the fragment pair below, all land in target, the query-root tree, not
     * in mutationDocument.
     */
    protected void record(String path, String name, String value)
    { addEntry(path, name, value); }

    protected void addEntry(String path, String name, String value)
    { target.put(path, name, value); }

    protected void record(String path)
    { addKey(path); }

    protected void addKey(String path)
    { target.add(path); }

    protected void recordFragmentSpread(String path)
    { addFragmentSpread(path); }

    protected void addFragmentSpread(String path)
    { target.addFragmentSpread(path); }

    /**
     * Each of these three delegates to its counterpart above (argumentPath, simpleListFormat,
     * inputPathOf), so overriding either name changes the behaviour.
     */
    protected String buildKey(String rowSuffix, ArgumentDescriptor argument)
    { return argumentPath(rowSuffix, argument); }

    protected String getArgumentListKey(ArgumentContext argument, int argumentType)
    { return simpleListFormat(argument, argumentType); }

    protected String getMutationKey(ColumnDefinition2 column)
    { return inputPathOf(column); }

    /** The request to the shop's GraphQL endpoint (URL, auth headers) for the operation. */
    protected ApiRequest createBaseRequest(DataConnection settings) throws ProtocolException
    { return ShopifyApiHelper.createRequest(context); }

    /** The parser of the response's errors: the default GraphQL error paths. */
    protected ResponseErrorParser getErrorParser() throws ProtocolException
    { return ShopifyApiHelper.createOptions(null); }

    /**
     * Builds the request via buildRequest, wrapping its errors as ProtocolException.
     */
    protected RequestStatement createStatement(GraphQLQueryBuilder queryBuilder,
            JsonWriter variableWriter, JsonReaderBase resultReader) throws ProtocolException
    {
        try
        { return buildRequest(queryBuilder, variableWriter, resultReader); }
        catch(BaseException e)
        { throw ExceptionFactory.wrap(e); }
    }

    protected void execute(RequestStatement request) throws BaseException
    { request.send(); }

    // The members BulkOperationRunner reads under its own names.

    /** The variables of the request (jsonWriter): one batch item's as a JSON line in bulk runs. */
    protected JsonWriter variablesBuffer = jsonWriter;
    /** The request document; its text, with the fields' aliases as a request writes them, is the mutation a bulk run sends. */
    protected OperationTree mutation = mutationDocument;
    /** Whether the rows of the response go to the operation's output. */
    protected boolean collectOutput = true;
    /** Where the rows of the response go when they are collected (createOutputSink). */
    protected RowHandler outputSink;
    /** The messages a bulk run retries the lines of (none: no line is retried). */
    protected String[] retryErrors;
    /** The id of the run, in the names of its upload files. */
    protected String jobId = StringUtils.generateUniqueId();

    /** Runs the operation (see run). */
    public void execute(OperationContext context) throws ProtocolException
    {
        try
        { run(context); }
        catch(BaseException e)
        { throw ExceptionFactory.wrap(e); }
    }

    /** Declares the batch items (rows) of the request (see collectRows). */
    @SuppressWarnings("unchecked")
    protected void buildJobs(OperationContext context, ArrayList<String> paths, Hashtable mappings)
            throws ProtocolException
    {
        try
        { collectRows(context, paths, (Hashtable<String, String>) mappings); }
        catch(BaseException e)
        { throw ExceptionFactory.wrap(e); }
    }

    /**
     * True only when at least one retry message is set.
     */
    public boolean hasRetryErrors()
    { return retryErrors != null && retryErrors.length > 0; }

    /** The step that hands a row of the response on to the operation's output. */
    protected RowHandler createOutputSink()
    {
        // Each row handed to the sink is pushed to the operation output; onStart does nothing.
        return new RowHandler()
        {
            public void onStart(QueryContext2 info)
            {
            }

            public void onRow(OperationContext info) throws ProtocolException
            { info.pushOutput(); }
        };
    }

    /**
     * The steps the rows of a bulk result go through before the sender; none here, but each row
     * (a line of the result) also carries its line number and the user errors of its mutation.
     */
    @SuppressWarnings("unchecked")
    protected RowHandler buildJobChain(OperationContext context, ArrayList<String> paths,
            RowHandler sender, Hashtable mappings) throws ProtocolException
    {
        // Maps the line number and each user error's field and message under the mutation's root,
        // so they become columns of every result row. The sender itself is returned unchanged.
        mappings.put("/json/__lineNumber", "__lineNumber");
        mappings.put("/json/data/" + mutationName + "/userErrors/field", "field");
        mappings.put("/json/data/" + mutationName + "/userErrors/message", "message");
        return sender;
    }

    /**
     * The reader of a bulk result, handing its rows to the handler (see createReader); the user
     * errors of a line are the result of its row, not an error of the read.
     */
    protected JsonReaderBase createResultWriter(OperationContext context, ArrayList<String> paths,
            Hashtable mappings, ResponseErrorParser errorParser, RowHandler handler)
            throws ProtocolException
    {
        JsonReaderBase reader = createReader(context, paths, mappings, errorParser, handler);
        // Replaces the failOnError value createReader set from batched.
        reader.setFailOnError(false);
        return reader;
    }
}
