package VelviMex;

/**
 * A function that returns the value for one @@global/session system variable.
 */
class MysqlSystemVariableFunction extends BuiltinFunction
{
  /**
   * Creates the function.
   * @param fn the registry object associated with this function
   */
  public MysqlSystemVariableFunction(FunctionRegistry fn)
  {
    // The function is registered as MYSQL_SYSTEM_VARIABLE and takes exactly 3 arguments.
    super(fn, "MYSQL_SYSTEM_VARIABLE", 12, 3, 3); //$NON-NLS-1$
  }
  
  /**
   * Looks up the value of a GLOBAL or session variable of a connection.
   * @param context the context to use
   * @param values      the variable name, the qualifier and the connection
   * @return the variable value
   */
  @Override
  public Object evaluate(QueryContext context, Object[] values) throws Exception
  {
    // The arguments are the variable name, then the qualifier, then the connection name.
    String connection = (String)values[2];
    String qualifier = (String)values[1];
    String fieldName = (String)values[0];
    
    Object unused = null;       
    TaskContext tc = (TaskContext) registry.findContext(connection);
    VariableTable variables;
    // Only the exact text GLOBAL picks the global table; any other qualifier, null included, reads
    // the session table.
    if (StringUtils.areEqual("GLOBAL", qualifier)) //$NON-NLS-1$
        variables = tc.getVariables().global;
    else
        variables = tc.getVariables().session;

    // An unknown name gives whatever the table's get returns for a missing key.
    Object value = variables.get(fieldName) ;
    return value;
  }
}
