/*
 * Turns a parsed insert, update, upsert or delete statement into a GraphQL mutation request and
 * runs it through an Executor. execute calls initialize, which fills the shared fields
 * (connection, statement block, mutation type, schema, field index, return columns). buildRequest
 * then picks a builder by statement class, and picks the batch variant when the statement names a
 * temporary table. Each builder resolves the configured mutation name and argument types and
 * appends one argument per bound column. runMutation then validates the request, configures the
 * executor and runs it.
 */
package VelviMex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Subclasses supply createArgumentBuilder and may override the protected hooks (matchesIterator,
 * getScalarTypeNames, createExecutor, runExecutor). Every instance field is set by initialize,
 * bindBatchValues or runMutation during one execute call, so an instance holds the state of the
 * statement it is processing.
 */
abstract public class GraphQlArguments implements MetadataLoader
{

  /**
   * Enum to specify types of Configuration Options
   *
   */
  public enum OptionKey
  {
    /**
     * Each key selects one per-mutation-type option name read from the schema or a column: the
     * mutation name, its argument config ("name:Type" list), a column's argument path, or a
     * column's return path.
     */
    NAME, 
    CONFIG,
    PATH,
    RETURN_PATH
  }

  /**
   * Returns the GraphQL Name based on QueryBlockType and Option Key type
   * 
   * @param type QueryBlock Type
   * @param optionType The type of options
   * @return A configured option key for a given type and option
   */
  public static String getOptionKey(MutationType type, OptionKey optionType) {
    // Unlisted mutation types, such as UNKNOWN, and unmatched combinations fall through to the
    // empty string. For example, INSERT with CONFIG gives "other:insertMutationConfig".
    if (type == MutationType.INSERT) {
      if (optionType == OptionKey.NAME)
        return "other:insertMutationName";
      else if (optionType == OptionKey.CONFIG) 
        return "other:insertMutationConfig";
      else if (optionType == OptionKey.PATH)
        return "other:insertMutation";
      else if (optionType == OptionKey.RETURN_PATH)
          return "other:insertResolvePath";
    } else if (type == MutationType.UPSERT) {
      if (optionType == OptionKey.NAME)
        return "other:upsertMutationName";
      else if (optionType == OptionKey.CONFIG) 
        return "other:upsertMutationConfig";
      else if (optionType == OptionKey.PATH)
        return "other:upsertMutation";
      else if (optionType == OptionKey.RETURN_PATH)
          return "other:upsertResolvePath";
    } else if (type == MutationType.UPDATE) {
      if (optionType == OptionKey.NAME)
        return "other:updateMutationName";
      else if (optionType == OptionKey.CONFIG) 
        return "other:updateMutationConfig";
      else if (optionType == OptionKey.PATH)
        return "other:updateMutation";
      else if (optionType == OptionKey.RETURN_PATH)
          return "other:updateResolvePath";
    } else if (type == MutationType.DELETE) {
      if (optionType == OptionKey.NAME)
        return "other:deleteMutationName";
      else if (optionType == OptionKey.CONFIG) 
        return "other:deleteMutationConfig";
      else if (optionType == OptionKey.PATH)
        return "other:deleteMutation";
      else if (optionType == OptionKey.RETURN_PATH)
          return "other:deleteResolvePath";
    }
    return "";
  }

  /**
   * Returns the mutation name; none by default
   */
  @Override
  public String getMutationName() {
    // A null result means no fixed name is set.
    return null;
  }

  /**
   * 
   * Builds and runs the mutation for the query in the given context
   * @throws ProtocolException
   */
  @Override
  public void execute(OperationContext context) throws ProtocolException {
    // initialize runs outside the try, so its ProtocolExceptions propagate unwrapped. Every
    // builder reads the fields it sets, so it must come first.
    initialize( context);
    try {
      // Any exception from building or running the request, checked or not, is rethrown through
      // ExceptionFactory.wrap.
      runMutation(buildRequest());
    }
    catch (Exception e) {
      throw ExceptionFactory.wrap(e);
    }
  }

  /**
   * Builds a mutation request based on the QueryBlockType
   * 
   * @return  a mutation request
   */
  protected MutationRequest buildRequest() throws Exception {
    // A non-blank temporary table name switches every builder below to its batch form. The flag
    // stays set on the instance.
    String tempTableName = Names.tableName(table);
    if (!CoreUtils.isBlank(tempTableName)) {
      temporaryTable = true;
      try {
        // Opening a session and checking the table only confirms it exists. Any failure is
        // replaced by a single "doesn't exist" error, and the original cause is not passed on.
        connection.openSession().checkTable(tempTableName);
      }
      catch (Exception e) {
        throw ExceptionFactory.wrapMessage(new ErrorMessage("Temporary table doesn't exist."));
      }
    }
    // The instanceof order matters only if one statement class extends another. Each branch
    // returns, so reaching the error below means the block is none of the four kinds.
    if (table instanceof InsertQuery)
      return temporaryTable ? buildBatchInsert() : buildInsert();
    else if (table instanceof DeleteQuery)
      return temporaryTable ? buildBatchDelete() : buildDelete();
    else if (table instanceof UpdateQuery)
      return temporaryTable ? buildBatchUpdate() : buildUpdate();
    else if (table instanceof UpsertQuery)
      return temporaryTable ? buildBatchUpsert() : buildUpsert();
    String message = "Unable to perform '" + Names.operationName(mutationType) + "' operation on '" + schema.getTable() + "' table.";
    throw ExceptionFactory.create(new ErrorMessage.ErrorMessageBuilder().message(message).code(393220).build());
  }

  /**
   * Called once per runMutation, after bindBatchValues has chosen argumentMode, which is then
   * applied to the builder.
   */
  public abstract AbstractMutationOperation createArgumentBuilder();
  
  /**
   * Gets the executor that will be used to process the mutation
   * @return a new executor
   */
  public Executor createExecutor() throws ProtocolException {
    return new Executor();
  }

  /**
   * Validates a mutation request, configures the executor and runs it
   */
  protected void runMutation(MutationRequest request) throws ProtocolException {
    // Both checks run before anything is written to requestParams or context, so a rejected
    // request leaves the executor unconfigured.
    checkRequiredParams(request);
    checkConflictingColumns(request);

    // Later code reads the mutation name from requestParams under this key, and the argument list
    // from the context under "mutationParams".
    requestParams.put("other:mutationName", request.getName());
    context.put("mutationParams", request.getArguments());
    argumentBuilder = createArgumentBuilder();
    argumentBuilder.setMode(argumentMode);
    Executor executor = createExecutor();
    executor.configure(context, requestParams, argumentBuilder,
        returnColumns, rowCount, mutationType, valuesByColumn,
        temporaryTable, schema, pathIndex, rowLimit);
    // The context runs with the argument builder before the executor's own run, and gets a fresh,
    // empty record.
    context.run(argumentBuilder, requestParams, executor, RecordFactory.create());
    runExecutor(executor);
  }

  /**
   * Executes a mutation request and processes the response
   * 
   * @param executor An executor to run the mutation
   */
  protected void runExecutor(Executor executor) throws ProtocolException {
    executor.run();
  }

  /**
   * Builds a batch insert request 
   * 
   * @return Returns modified request to support batch insert
   */
  protected MutationRequest buildBatchInsert() throws Exception {
    // Batch insert and batch upsert share one body; only the label passed along differs.
    return buildBatchRequest("BatchInsert");
  }

  /**
   * Builds a batch upsert request 
   * 
   * @return Returns modified request to support batch upsert
   */
  protected MutationRequest buildBatchUpsert() throws Exception {
    return buildBatchRequest("BatchUpsert");
  }

  private MutationRequest buildBatchRequest(String mutationName) throws Exception {
    String tableName = getOperationTableName(mutationName);
    // parseConfig gives argument name → GraphQL type, for example {id → "ID!", input →
    // "ItemInput!"}. The request keeps this table as its values, and checkRequiredParams reads it
    // later.
    Hashtable<String, String> values = parseConfig();
    MutationRequest request = new MutationRequest(tableName, values);
    bindBatchValues(request);
    return request;
  }

  /**
   *  Builds a insert mutation request
   *  
   * @return Returns modified request to support insert mode
   */
  protected MutationRequest buildInsert() throws ProtocolException { 
    // Insert and upsert both send the statement's assigned columns plus the return columns.
    // Neither takes a WHERE filter.
    return buildMutation("Insert");
  }

  /**
   *  Builds a upsert mutation request
   *  
   * @return Returns modified request to support upsert mode
   */
  protected MutationRequest buildUpsert() throws ProtocolException { 
    return buildMutation("Upsert");
  }

  /**
   * The label is used only in the error text when no mutation name is configured; the name itself
   * comes from the mutation type.
   */
  private MutationRequest buildMutation(String mutationName) throws ProtocolException { 
    String tableName = getOperationTableName(mutationName);
    Hashtable<String, String> values = parseConfig();
    MutationRequest request = new MutationRequest(tableName, values);
    // Assigned columns go in before return columns, so the request's arguments keep that order.
    addColumnValues(request, values); 
    addReturnColumns(request, values);
    return request;
  }

  /**
   * builds an update request
   * 
   * @return Returns modified request to support update
   */
  protected MutationRequest buildUpdate() throws ProtocolException {
    String tableName = getOperationTableName("Update");
    Hashtable<String, String> values = parseConfig();
    MutationRequest request = new MutationRequest(tableName, values);
    addColumnValues(request, values);
    // Only column-to-constant terms joined by AND become arguments. Other WHERE shapes add
    // nothing.
    addFilterValues(request, values, table.getWhere());
    addReturnColumns(request, values);
    return request;
  }

  /**
   * builds a batch update request
   * 
   * @return Returns modified request to support multiple updates
   */
  protected MutationRequest buildBatchUpdate() throws Exception {
    String tableName = getOperationTableName("BatchUpdate");
    Hashtable<String, String> values = parseConfig();
    MutationRequest request = new MutationRequest(tableName, values);
    bindBatchValues(request);
    return request;
  }

  /**
   * Builds a delete request
   * 
   * @return Returns the modified request for delete
   */
  protected MutationRequest buildDelete() throws ProtocolException  {
    String tableName = getOperationTableName("Delete");
    Hashtable<String, String> values = parseConfig();
    MutationRequest request = new MutationRequest(tableName, values);
    // Delete sends filter and return arguments but no assignments.
    addFilterValues(request, values, table.getWhere());
    addReturnColumns(request, values);
    return request;
  }

  /**
   * Builds a batch delete request
   * 
   * @return Returns the modified request for batch delete
   */
  protected MutationRequest buildBatchDelete() throws Exception  {
    String tableName = getOperationTableName("BatchDelete");
    Hashtable<String, String> values = parseConfig();
    MutationRequest request = new MutationRequest(tableName, values);
    bindBatchValues(request);
    return request;
  }

  protected void bindBatchValues(MutationRequest request) throws Exception
  {
    // This reads the same config text parseConfig reads, but here it is used to find the columns
    // bound to non-list arguments (ids).
    String option = getOptionKey( mutationType, OptionKey.CONFIG);
    String configText = schema.resolveName(option);
    String[] ids = resolveArgumentPaths(configText, mutationType, pathIndex);
    Hashtable<String, String> options = request.getValues();
    DataSession session = connection.openSession();
    QuerySpec spec = QuerySpec.of(Names.tableName(table)).build();
    // Every row of the temporary table is selected. rowCount, which defaults to 1, becomes its row
    // count and sizes the per-row arrays and the row vector.
    ResultCursor results = session.select(spec);
    rowCount = results.getRowCount();
    CursorBinding binding =  new CursorBinding(results, new DmlStatement(table), connection);
    // Reset per batch; maps return columns to the values they were sent with, later handed to the
    // executor.
    valuesByColumn = new HashMap<ColumnDefinition2, String[]>();
    // The mode comes from the configured mutation name. With the matchesIterator shown here it is
    // always PARAMETER.
    setArgumentMode(request.getName());

    switch (argumentMode) {
      case ITERATOR: {
        bindIteratorValues(request, options, binding, results, ids, spec);
        break;
      }
      case PARAMETER: {
        bindBatchRows(request, options, binding, results, ids, session);
        break;
      }
      default:
        break;
    }
  }

  protected void bindBatchRows(MutationRequest request, Hashtable<String, String> options, CursorBinding binding, ResultCursor results, String[] ids, DataSession session) throws Exception
  {
    // keyed.values holds one value per path and keyed.arrays one value per row, split by the ids
    // found above.
    ResultSetGrouper.KeyedColumns keyed = ResultSetGrouper.buildKeyedColumns(results, binding, ids);
    
    // Sorted keys give a stable argument order whatever the map's iteration order.
    for (String path : CoreUtils.sortedKeys(keyed.values)) {
      ColumnDefinition2 col = pathIndex.getColumn(path);
      addColumnValue(request, options, col, keyed.values.get(path));
      // addColumnValue has just stored the formatted value in requestParams under the column name,
      // so this records what was actually sent.
      if (returnColumns.contains(col))
        valuesByColumn.put(col, new String[] { requestParams.get(col.getName()) });
    }
    
    String parentPath = null;
    String parentType = null;

    // The vector is sized so get(index) returns null until a row map is made. One map per row is
    // shared by every list-of-objects column.
    Vector vector = new Vector(rowCount);
    vector.setSize(rowCount);

    for (String mutationPath : CoreUtils.sortedKeys(keyed.arrays)) {
      ColumnDefinition2 columnDef = pathIndex.getColumn(mutationPath);
      String option = columnDef.getOption(getOptionKey(mutationType, OptionKey.PATH));
      // createArgument throws for a blank path, so the split below runs only for columns with a
      // path.
      if (CoreUtils.isBlank(option))
        addColumnValue(request, options, columnDef, null); // a column this mutation can't take: createArgument says so
      String[] parts = GraphQlUtils.splitFirstSegment(option);
      String inputPath = parts[0];
      
      String type = options.get(inputPath);
      String[] values = keyed.arrays.get(mutationPath);
      
      if (returnColumns.contains(columnDef))
        valuesByColumn.put(columnDef, values);
      
      // a list of input objects is written row by row to a temporary table
      if (type.startsWith("[") && !isArrayType(type)) {
        String refTable = columnDef.getOption("other:references");
        
        if (CoreUtils.isBlank(refTable)) {
          // A column with no referenced table makes its argument the parent of the batch. If
          // several qualify, the last in sorted order wins.
          parentPath = inputPath;
          parentType = type;
        }
        
        for (int index = 0; index < values.length; index++) {
          String value = formatValue(columnDef, values[index]);
          ValueMap rowParams = (ValueMap) vector.get(index);
          
          if (rowParams == null) {
            rowParams = RecordFactory.create();
            rowParams.setBatch(true);
          }
          
          vector.setElementAt(rowParams, index);
          // RowIds are 1-based: row index 0 gets "1". The same id links child rows through
          // ParentId.
          String rowId = CoreUtils.intToString(index + 1);
          rowParams.put("RowId", rowId);
          
          // A placeholder value in a column that references another table stands for child rows.
          // They are copied into that table, tagged with this row's id, and the row carries the
          // table name instead of the value.
          if (!CoreUtils.isBlank(refTable) && TemporaryTableResolver.isPlaceholder(value)) {
            QuerySpec tmpSpec = QuerySpec.of(refTable).build();
            ColumnDefinition2[] columns = new ColumnDefinition2[] { new ColumnDefinition2("ParentId", "ParentId") };
            session.createTable(tmpSpec, columns);
            ValueMap[] rows = ChildRecordFinder.find(session, value, columnDef.getName(), null, false, true);
            for (ValueMap row : rows) {
              row.put("ParentId", rowId);
              session.insertRow(tmpSpec, row);
            }
            rowParams.put(columnDef.getName(), refTable);
          }
          else {
            rowParams.put(columnDef.getName(), value);
          }
        }
      }
      else {
        // List-of-scalar and plain values are formatted per row and joined, so ["a","b"] becomes
        // one argument value "a,b".
        StringBuilder buffer = new StringBuilder();
        for (int index = 0; index < values.length; index++) {
          buffer.append(formatValue(columnDef, values[index]));
          if (index < values.length - 1) {
            buffer.append(",");
          }
        }
        addColumnValue(request, options, columnDef, buffer.toString());
      }
    }

    if (!CoreUtils.isBlank(parentPath)) {
      // The batch table is dropped and recreated with a RowId column before each row map is
      // inserted, so it holds only this batch.
      String batchTable = table.getTempName();
      session.dropTable(batchTable);
      session.createNamedTable(batchTable, new ColumnDefinition2[] { new ColumnDefinition2("RowId", "RowId") });
      for (ValueMap map : (Vector<ValueMap>) vector) {
        session.insertNamedRow(batchTable, map);
      }
      // One argument points the parent input at the batch table; createBatchArgument also maps the
      // parent path to that table name in requestParams.
      ArgumentDescriptor descriptor = createBatchArgument(request.getName(), parentPath, parentType);
      request.addArgument(descriptor);
    }
    addReturnColumns(request, options);
  }

  protected void bindIteratorValues(MutationRequest request, Hashtable<String, String> options, CursorBinding binding, ResultCursor results, String[] ids, QuerySpec spec) throws ProtocolException
  {
    // In iterator mode every bound column is added with a null value. The real values are then
    // read per row into valuesByColumn rather than sent as arguments.
    ColumnDefinition2[] cols = binding.columns;
    for (ColumnDefinition2 col : cols)
      addColumnValue(request, options, col, null);
    addReturnColumns(request, options);

    int index = 0;
    String[] colNames = results.getColumnNames();
    // Without column names, return leaves valuesByColumn empty.
    if (colNames == null)
      return;
    while (results.hasNext()) {
      for (String name : colNames) {
        ColumnDefinition2 col = pathIndex.getColumn(name);
        if (index == 0)
          valuesByColumn.put(col, new String[rowCount]);
        valuesByColumn.get(col)[index] = results.getString(results.columnIndex(name));
      }
      index++;
    }
  }

  protected void setArgumentMode(String argumentMode) throws ProtocolException
  {
    if (matchesIterator(argumentMode, true))
      this.argumentMode = ArgumentMode.Mode.ITERATOR;
    else
      this.argumentMode = ArgumentMode.Mode.PARAMETER;
  }

  /**
   * Returns false here, so setArgumentMode picks PARAMETER unless a subclass overrides this.
   */
  protected boolean matchesIterator(String value, boolean allowThrow)
  {
    return false;
  }
  
  /**
   * Resolves the names of the columns bound to the non-list arguments of a configured mutation
   * 
   * @return Returns the column names for the batch operation
   */
  static public String[] resolveArgumentPaths(String configuredMutation, MutationType queryType, FieldCollector pathIndex) throws ProtocolException {
    // Maps each column's configured argument path to the column name. Columns without a path for
    // this mutation type are skipped.
    HashMap<String, String> map = new HashMap<String, String>();
    String path = getOptionKey(queryType, OptionKey.PATH);
    for (int index = 0; index < pathIndex.size(); index++) {
      String argPath = pathIndex.getPath(index, path);
      if (!CoreUtils.isBlank(argPath))
        map.put(argPath, pathIndex.getName(index));
    }
    List<String> list = new ArrayList<String>();
    // Each entry has the form "name:Type". Entries whose type starts with "[" are list arguments
    // and are skipped.
    String[] entries = CoreUtils.split(configuredMutation, true, ',', true);
    for (int index = 0; index < entries.length; index++) {
      String[] parts = CoreUtils.splitBy(entries[index], ":");
      String key = parts[0];
      char start = parts[1].charAt(0);

      if (start != '[') {
        // An exact path match adds one column. Otherwise every path under "name/" is added, so
        // "input:ItemInput" with paths "input/name" and "input/qty" adds both columns, in
        // enumeration order.
        String val = (String) map.get(key);
        if (val != null)
          list.add(val);
        else {
          Enumeration enumeration = CoreUtils.keyEnumeration(map);
          while (enumeration.hasMoreElements()) {
            String argPath = (String)enumeration.nextElement();
            if (argPath.startsWith(key + "/"))
              list.add(map.get(argPath));
          }
        }
      }
    }
    return CoreUtils.toArray(list);
  }

  protected void addReturnColumns(MutationRequest request, Hashtable<String, String> values) throws ProtocolException {
    for (ColumnDefinition2 column : returnColumns) {
      // Return columns use kind 4 with no value. createArgument then sets only the return path,
      // and an argument is added only when the resolved value is non-blank.
      ResolvedArgument argument = createArgument(values, 4, column, null);
      if (argument != null && !CoreUtils.isBlank(argument.getValue()))
        request.addArgument(argument.toDescriptor());
    }
  }

  /**
   * Checks whether the element type of a given type, without list brackets
   * and non-null markers, is a scalar type
   * 
   * @return true if the element type is a scalar type, false otherwise
   */
  protected boolean isArrayType(String type) {
    // Removes every '!' and ']' and then the leading '[': "[ItemInput!]!" becomes "ItemInput".
    // Despite the name, true means the list's element is scalar.
    String[] array = { CoreUtils.removeLeadingChar(CoreUtils.removeChar(CoreUtils.removeChar(CoreUtils.trim(type), '!'), ']'), '[') };
    return isScalarType(array[0]);
  }
  
  /**
   * Checks if a given type is a scalar type. 
   * 
   * @return true if the type is a scalar type, false otherwise
   */
  protected boolean isScalarType(String type) {
    String[] scalarTypes = getScalarTypeNames();
    // '!' is removed before the lookup, so "ID!" matches "ID".
    type = CoreUtils.replace(type, "!", "");
    return CoreUtils.contains(scalarTypes, type);
  }

  /**
   * Retrieves the scalar type names
   * 
   * @return the names of the scalar types
   */
  protected String[] getScalarTypeNames() {
    // Subclasses can override this to add custom scalars; isScalarType and isArrayType both use
    // it.
    return new String[]{"String", "Int", "Float", "Boolean", "ID"};
  }

  /** 
   * Parses the configured mutation arguments of the current mutation type
   * 
   * @return argument types keyed by argument name
   */
  private Hashtable<String, String> parseConfig() {
    String option = getOptionKey( mutationType, OptionKey.CONFIG);
    Hashtable<String, String> hash = new Hashtable<String, String>();
    // The precondition is that each comma-separated entry holds a ':'. With duplicate names, the
    // later entry replaces the earlier one.
    String[] entries = CoreUtils.splitBy(schema.resolveName(option), ",");

    for (int index = 0; index < entries.length; index++) {
      String[] parts = CoreUtils.splitBy(entries[index], ":");
      hash.put(parts[0], parts[1]);
    }
    return hash;
  }

  private void addColumnValues(MutationRequest request, Hashtable<String, String> values) throws ProtocolException {
    List<Expression2> assignments = table.getAssignments();
    for (Expression2 assignment : assignments) {
      ColumnDefinition2 column = pathIndex.getColumn(assignment.getColumnName());
      // Read-only columns are refused only for updates. Inserts and upserts may still set them.
      if ((mutationType == MutationType.UPDATE) && column.isReadOnly()) {
        throw ExceptionFactory.create(new ErrorMessage.ErrorMessageBuilder().message("The column '" + column.getName() + "' cannot be used for this operation.").code(393220).build());
      }
      Expression value = assignment.getValueExpr();
      // A null value expression still adds an argument for the column, with a null value.
      if (value == null) {
        addColumnValue(request, values, column, null);
        continue;
      }
      // The value node is evaluated with a null argument to get its text.
      addColumnValue(request, values, column, value.getValueNode().evaluate((String)null));
    }
  }

  private void addColumnValue(MutationRequest request, Hashtable<String, String> values, ColumnDefinition2 column, String value) throws ProtocolException {
    ResolvedArgument argument = createArgument(values, 1, column, value);
    if (argument != null)
      request.addArgument(argument.toDescriptor());
  }

  private void addFilterValues(MutationRequest request, Hashtable<String, String> values, Expression predicate) throws ProtocolException {
    // AND trees are walked depth-first, left before right, so arguments follow the predicate's
    // textual order.
    if (predicate instanceof BinaryPredicate && ((BinaryPredicate) predicate).getOperator() == LogicalOperator.And) {
      BinaryPredicate p = (BinaryPredicate) predicate;
      addFilterValues(request, values, p.getLeft());
      addFilterValues(request, values, p.getRight());
    }
    else if (predicate instanceof ComparisonPredicate) {
      ComparisonPredicate cp = (ComparisonPredicate) predicate;
      // The comparison operator is not inspected. Any column-versus-constant comparison becomes an
      // argument holding the constant's text.
      if ((cp.getLeft() instanceof ColumnReference) && (cp.getRight() instanceof ConstantWrapper)) {
        ColumnReference columnRef = (ColumnReference) cp.getLeft();
        String columnName = columnRef.getColumnName();
        ConstantWrapper constantRef = (ConstantWrapper) cp.getRight();
        String columnValue = constantRef.getText();
        ResolvedArgument argument = createArgument(values, 1, pathIndex.getColumn(columnName), columnValue);
        if (argument != null)
          request.addArgument(argument.toDescriptor());
      }
    }
  }

  private ArgumentDescriptor createBatchArgument(String mutationName, String path, String type) throws ProtocolException {
    // Options are alternating key/value pairs. The argument is flagged as a temporary table
    // reference with the parent's input type.
    ArrayList options = new ArrayList();
    options.add("other:argumentName");
    options.add(path);
    options.add("other:inputType");
    options.add(type);
    options.add("other:referencesTemporaryTable");
    options.add("true");
    // The parent path is mapped to the batch table name, so the executor can find the rows written
    // for this argument.
    requestParams.put(path, table.getTempName());
    return new ArgumentDescriptor(
                                  1, 
                                  "1", 
                                  connection.getCatalog(),
                                  connection.getSchema(),
                                  mutationName, 
                                  path, 
                                  1, 
                                  0, 0, 0, 0, false, true, 
                                  "", "", options);
  }
  
  /**
   * Formats values based on the given type. For types 91, 92 and 93 the
   * converted text is returned, otherwise the value unchanged.
   * 
   * @param column column definition
   * @param value value to be converted
   */
  protected String formatValue(ColumnDefinition2 column, String value) throws ProtocolException {
    // Conversion runs for every column type, but its result is used only for the three codes
    // below; any other type returns the input text.
    Object object = connection.getConverter().convert((Object) value, column.getType(), 0);
    switch (column.getType()) {
      case 93:
      case 92:
      case 91:
        return object.toString();
    }
    return value;
  }

  protected void initialize(OperationContext context) throws ProtocolException {
    this.context = context;
    // The context must carry "connection" and "query" attributes of these types; the casts fail
    // otherwise.
    connection = (DataConnection) context.getAttribute("connection");
    DmlStatement query = (DmlStatement) context.getAttribute("query");
    table = query.getBlock();
    mutationType = query.getMutationType();
    // Context options are merged into the same parameter map, so every later put on requestParams
    // writes into the map the context returns.
    requestParams = copyContextParams(context);

    QuerySpec qSpec = table.getSource().getSpec();

    // The schema table is resolved from the statement source's schema, table and alias, and it
    // holds the configured option names read later.
    schema = Names.resolveSchemaTable(connection, qSpec.getSchema(), qSpec.getTable(), qSpec.getAlias(), false, false);
    pathIndex = Names.loadFields((ConnectionSettings) connection, schema.getCatalog(), schema.getSchema(), schema.getTable());
    returnColumns = new ArrayList();
    // Return columns keep the field index's order, and replaceColumn keeps them in step with it.
    for (int index = 0; index < pathIndex.size(); index++) {
      if (pathIndex.isReturnColumn(index))
        returnColumns.add(pathIndex.getColumnAt(index));
    }
  }
  
  /**
   * @return the configured mutation name for the current mutation type
   */
  private String getOperationTableName(String queryType) throws ProtocolException {
    // The configured mutation name is returned, not a table name. queryType appears only in the
    // error message.
    String key = getOptionKey(mutationType, OptionKey.NAME);
    String table = schema.resolveName(key);
    
    if (CoreUtils.isBlank(table)) {
      String message = "Unable to perform '" + queryType + "' operation on '" + schema.getTable() + "' table.";
      throw ExceptionFactory.create(new ErrorMessage.ErrorMessageBuilder().message(message).code(393220).build());
    }
    return table;
  }
  
  /**
   * Verifies that every required parameter of the mutation has an argument
   * 
   * @param request represents the incoming mutation request
   */
  private void checkRequiredParams(MutationRequest request) throws ProtocolException {
    Hashtable<String, String> parameters = request.getValues();
    // With no configured arguments there is nothing to require.
    if ((parameters == null) || parameters.size() == 0)
      return;

    ArgumentList arguments = request.getArguments();
    HashSet<String> argumentNames = new HashSet<String>();
    for (int i = 0; i < arguments.size(); i++) {
      ArgumentDescriptor argument = arguments.get(i);
      // Only kind-1 arguments count, and only through their "other:argumentName" option.
      if (argument.getKind() == 1) {
        String name = argument.getOption("other:argumentName");
        if (!CoreUtils.isBlank(name))
          argumentNames.add(name);
      }
    }
    
    String key = getOptionKey(mutationType, OptionKey.PATH);
    ArrayList<String> missingParameters = new ArrayList<String>();
    Enumeration enumeration = CoreUtils.tableKeys(parameters);
    while (enumeration.hasMoreElements()) {
      String name = (String) enumeration.nextElement();
      String value = (String) parameters.get(name);
      // A configured type containing "!" marks the argument as required. Each missing one is
      // reported with the columns mapped to it, for example "'input' (column(s): Name, Qty)".
      if (CoreUtils.containsMarker(value, "!", false) && !argumentNames.contains(name)) {
        ArrayList<String> columns = findRequiredColumns(name, key);
        String columnText = "'" + name + "'";
        if (!columns.isEmpty())
          columnText = columnText + " (column(s): " + CoreUtils.join(", ", columns) + ")";
        missingParameters.add(columnText);
      }
    }

    if (!missingParameters.isEmpty()) {
      String tableName = schema.getTable();
      String message = "The following required parameter(s) must be specified for this operation on '" + tableName + "' table: " + CoreUtils.join(", ", missingParameters) + ".";
      throw ExceptionFactory.wrapMessage(new ErrorMessage.ErrorMessageBuilder().message(message).code(ErrorFactory2.INVALID_INPUT).build());
    }
  }

  private ArrayList<String> findRequiredColumns(String parameterName, String option) throws ProtocolException {
    ArrayList<String> list = new ArrayList<String>();
    for (int index = 0; index < pathIndex.size(); index++) {
      String field = pathIndex.getPath(index, option);
      if (!CoreUtils.isBlank(field)) {
        String[] parts = GraphQlUtils.splitFirstSegment(field);
        // Matches columns whose argument path begins with this parameter, compared with sameName
        // rather than equals.
        if (CoreUtils.sameName(parts[0], parameterName))
          list.add(pathIndex.getName(index));
      } 
    } 
    return list;
  }
  
  /**
   * @param context operation context that needs to be copied
   * @return a copy of the context parameters 
   */
  private static ValueMap copyContextParams(OperationContext context) throws ProtocolException {
    ValueMap requestParams = context.getParams();
    // The map from getParams is marked batch, and options are written into it, replacing
    // parameters of the same name.
    requestParams.setBatch(true);
    ValueMap contextOptions = context.getOptions();
    String[] names = contextOptions.getKeys();
    for (int index = 0; index < names.length; index++) {
      String name = names[index];
      requestParams.put(name, contextOptions.get(name));
    }
    return requestParams;
  }

  /**
   * @param values Hashtable of values
   * @param kind Column kind
   * @param column Column Definition object
   * @param value Value of the column
   * @return Resolved argument for the transaction
   */
  protected ResolvedArgument createArgument(Hashtable<String, String> values, int kind, ColumnDefinition2 column, String value) throws ProtocolException {
    ResolvedArgument descriptor = new ResolvedArgument(kind, column);
    String inputPath = null;
    // The return path is read for every kind. The argument name, type and input path are set only
    // for kind 1.
    String returnPath = column.getOption(getOptionKey(mutationType, OptionKey.RETURN_PATH));
    if (kind == 1) {
      String formattedVal = formatValue(column, value);
      // The formatted value is stored under the column name, which bindBatchRows later reads back
      // for valuesByColumn.
      requestParams.put(column.getName(), formattedVal);
      String option = column.getOption(getOptionKey(mutationType, OptionKey.PATH));
      // A column without an argument path for this mutation type cannot be sent, so it is rejected
      // rather than skipped.
      if (CoreUtils.isBlank(option))
        throw ExceptionFactory.create(new ErrorMessage.ErrorMessageBuilder().message("The column '" + column.getName() + "' cannot be used for this operation.").code(393220).build());
      String[] parts = GraphQlUtils.splitFirstSegment(option);
      // The first path segment names the argument, whose configured type (from parseConfig)
      // decides whether it is bound as scalar.
      String typeName = values.get(parts[0]);
      descriptor.bind(parts[0], typeName, isScalarType(typeName));
      inputPath = parts[1];
    } 
    descriptor.setPaths(inputPath, returnPath);
    return descriptor;
  }
  
  /**
   * @param option Configured option
   * @param kind Column kind
   * @param fieldLimit Field limit of a mutation
   * @param operatorType Type of the argument list
   * @param operatorName Input type
   * @param paramName Column parameter name
   * @param argumentName Name of the argument
   * @param inputPath Input path
   */
  protected ArgumentDescriptor createArgumentDescriptor(String option, int kind, int fieldLimit, String operatorType, String operatorName, String paramName, String argumentName, String inputPath) {
    ArrayList options = new ArrayList();
    options.add("other:argumentName");
    options.add(paramName);
    options.add("other:inputType");
    options.add(operatorName);
    // Kind 1 records the argument name as an input path, and any other kind as a relative path.
    if (kind == 1) {
      options.add("other:inputPath");
    } else {
      options.add("other:relativePath");
    } 
    options.add(argumentName);
    options.add("other:mutationArgListOfType");
    options.add(operatorType);
    return new ArgumentDescriptor(0, null, this.schema.getCatalog(), this.schema.getSchema(), option, inputPath, kind, fieldLimit, 2000, 18, 
        6, false, false, null, null, options);
  }
  
  protected void setMutationNames(String mutationName, String config) {
    Hashtable<String, String> map = new Hashtable<String, String>();
    // Uses keys for the current mutation type, so it must run after initialize. With UNKNOWN both
    // keys would be "". The merged schema then answers getOperationTableName and parseConfig.
    map.put(getOptionKey(mutationType, OptionKey.NAME), mutationName);
    map.put(getOptionKey(mutationType, OptionKey.CONFIG), config);
    schema = SelectFields.merge(schema, map);
  }

  protected void replaceColumn(String path, String... replaceOptions) throws ProtocolException {
    int replaceIndex = pathIndex.indexOf(path, null);
    ColumnDefinition2 column = pathIndex.getColumnAt(replaceIndex);
    Hashtable<String, String> options = new Hashtable<String, String>();
    // Arguments are key/value pairs, so an even count is required: ("other:insertMutation",
    // "input/name") sets one option.
    for (int index = 0; index < replaceOptions.length; index += 2)
      options.put(replaceOptions[index], replaceOptions[index + 1]);
    ColumnDefinition2 newColumn = ColumnDefinition2.withOptions(column, options);
    pathIndex.setColumn(replaceIndex, newColumn);
    
    // The old column in returnColumns is replaced too, so the contains checks in bindBatchRows
    // still match the new definition.
    int idx = returnColumns.indexOf(column);
    if (idx != -1)
      returnColumns.set(idx, newColumn);
  }
  
  /**
   * Rejects statements that set two columns bound to the same input path (such as two names of one
   * field). All such groups are listed in sorted order in a single error.
   */
  protected void checkConflictingColumns(MutationRequest request) throws ProtocolException {
    ArgumentList arguments = request.getArguments();
    HashMap<String, HashSet<String>> groupedPaths = new HashMap<String, HashSet<String>>();
    String path = null;
    boolean duplicates = false;
    
    for (int i = 0; i < arguments.size(); i++) {
      ArgumentDescriptor argument = arguments.get(i);
      if (argument.getKind() == 1) {
        String name = argument.getName();
        ColumnDefinition2 column = null;
        try {
          // Arguments whose name does not resolve to a column, whether by exception or null, are
          // skipped rather than reported.
          column = Names.findColumn(name, pathIndex);
        } catch (Exception exception) {
          continue;
        } 
        if (column == null)
          continue;
        // Columns are grouped by their full argument path, so two names mapped to "input/name"
        // conflict.
        path = column.getOption(getOptionKey(mutationType, OptionKey.PATH));
        if (!CoreUtils.isBlank(path)) {
          String parentPath = path;
          HashSet<String> list = (HashSet<String>)groupedPaths.get(parentPath);
          if (list == null) {
            list = new HashSet<String>();
            groupedPaths.put(parentPath, list);
          } 
          list.add(name);
          if (list.size() > 1)
            duplicates = true; 
        } 
      } 
    } 
    
    if (!duplicates)
      return; 
    StringBuilder sb = new StringBuilder();
    // Sorted paths and sorted column names make the message stable, for example "Path
    // [input/name]: FullName, Name".
    for (String key : CoreUtils.sortedKeys(groupedPaths)) {
      HashSet<String> value = (HashSet<String>)groupedPaths.get(key);
      if (value.size() > 1) {
        if (sb.length() > 0)
          sb.append("; "); 
        List<String> columns = new ArrayList<String>(value);
        CoreUtils.sort(columns, (Comparator) null);
        sb.append("Path [").append(key).append("]: ").append(CoreUtils.join(", ", columns));
      } 
    } 

    throw ExceptionFactory.create(new ErrorMessage.ErrorMessageBuilder().format("Conflicting columns cannot be set in the same statement. Details: {0}", new Object[] { sb.toString() }).code(393220).build());
  }

  /**
   * rowCount stays 1 outside batch mode. rowLimit is passed to the executor unchanged.
   */
  protected int rowCount = 1, rowLimit = 1;
  protected OperationContext context;
  protected DataConnection connection;
  protected MutationType mutationType = MutationType.UNKNOWN;
  protected QueryBlock table;
  protected SelectFields schema;
  protected ValueMap requestParams;
  /**
   * Filled only by the batch binders; null otherwise when passed to the executor.
   */
  protected HashMap<ColumnDefinition2, String[]> valuesByColumn;
  /**
   * Defaults to PARAMETER and is reset by setArgumentMode for each batch request.
   */
  protected ArgumentMode.Mode argumentMode = ArgumentMode.Mode.PARAMETER;
  /**
   * Set by buildRequest and never reset here.
   */
  protected boolean temporaryTable = false;
  protected AbstractMutationOperation argumentBuilder;
  protected FieldCollector pathIndex;
  /**
   * Columns the field index marks for return, in index order; built by initialize and updated by
   * replaceColumn.
   */
  protected ArrayList<ColumnDefinition2> returnColumns;

  /** Sets one option of the column (see replaceColumn): how a table maps a column for a mutation. */
  protected void createReferenceArgument(String column, String optionKey, String value) throws ProtocolException {
    // A single key/value pair passes replaceColumn's even-count rule.
    replaceColumn(column, optionKey, value);
  }
}
