/*
 * Parses a SHOW statement into a kind code plus the names and filter it mentions. The constructor
 * expects SHOW, skips SCOPES modifiers, then branches on the next word. Each branch sets kind and
 * may call parseWhere, parseFrom or parseFromTable, which read optional LIKE/WHERE and FROM/IN
 * clauses into filter, objectName and the inherited table fields. An unknown word or follow-up
 * word leaves kind at -1, which ends in a syntax error. clone copies every field, duplicating the
 * filter, and collectTables reports objectName as a table reference.
 */
package VelviMex;

final class ShowStatement
  extends QueryBlock
{
  /**
   * Stays -1 until a branch matches; the constructor throws if it is still -1, so parsed instances
   * hold one of the codes 0 to 39 set below.
   */
  private int kind = -1;
  private static String[] SCOPES = { "FULL", "GLOBAL", "SESSION", "STORAGE", "BDB" };
  private String scope;
  private String objectName;
  private String functionName;
  private String procedureName;
  private String viewName;
  private String engineName;
  private String grantFor;
  /**
   * Set by parseWhere to a LIKE pattern condition or a parsed WHERE condition; null when neither
   * follows.
   */
  private Condition filter;
  
  public ShowStatement(Token token, ParseContext context)
    throws Exception
  {
    super(context);
    String str = null;
    token.expect("SHOW");
    str = token.next().text;
    // An optional modifier is remembered and the next word is read instead
    for (int i = 0; i < SCOPES.length; i++) {
      if (str.equalsIgnoreCase(SCOPES[i]))
      {
        str = token.next().text;
        // The scan continues after a match, so several modifiers in array order are all consumed:
        // SHOW FULL SESSION VARIABLES keeps scope SESSION. Out of order, SHOW SESSION FULL leaves
        // FULL as the keyword and fails.
        scope = SCOPES[i];
      }
    }
    // Two-word forms such as BINARY LOGS set kind only when the second word matches; otherwise
    // kind stays -1 and the constructor throws.
    if (str.equalsIgnoreCase("BINARY"))
    {
      if (token.next().text.equalsIgnoreCase("LOGS")) {
        kind = 0;
      }
    }
    else if (str.equalsIgnoreCase("BINLOG"))
    {
      if (token.next().text.equalsIgnoreCase("EVENTS")) {
        kind = 1;
      }
    }
    else if (str.equalsIgnoreCase("CHARSET"))
    {
      kind = 2;
      // CHARSET and CHARACTER SET share kind 2.
      parseWhere(token, false);
    }
    else if (str.equalsIgnoreCase("CHARACTER"))
    {
      if (token.next().text.equalsIgnoreCase("SET"))
      {
        kind = 2;
        parseWhere(token, false);
      }
    }
    else if (str.equalsIgnoreCase("COLLATION"))
    {
      kind = 3;
      parseWhere(token, false);
    }
    else if ((str.equalsIgnoreCase("COLUMNS")) || (str.equalsIgnoreCase("FIELDS")))
    {
      kind = 4;
      // COLUMNS and FIELDS require FROM or IN: parseFrom is called with forced true and throws
      // when it is missing.
      parseFrom(token, true);
      parseWhere(token, false);
    }
    else if (str.equalsIgnoreCase("CREATE"))
    {
      String sub = token.next().text;
      if ((sub.equalsIgnoreCase("DATABASE")) || (sub.equalsIgnoreCase("SCHEMA")))
      {
        kind = 5;
        // The next single word becomes the name, without quoting or a schema part.
        objectName = token.next().text;
      }
      else if (sub.equalsIgnoreCase("FUNCTION"))
      {
        kind = 6;
        // A qualified name is split: the schema goes to objectName and the name to functionName.
        JoinNode node = UseParser.parseTableName(token);
        objectName = node.getSchema();
        functionName = node.getName();
      }
      else if (sub.equalsIgnoreCase("PROCEDURE"))
      {
        kind = 7;
        JoinNode node = UseParser.parseTableName(token);
        objectName = node.getSchema();
        procedureName = node.getName();
      }
      else if (sub.equalsIgnoreCase("TABLE"))
      {
        kind = 8;
        // The name is backtick-quoted and parsed again by parseTarget, which fills table,
        // tableName and objectName.
        String objName = UseParser.parseTableName(token).toQuotedString('`');
        parseTarget(objName);
      }
      else if (sub.equalsIgnoreCase("VIEW"))
      {
        kind = 9;
        viewName = token.next().text;
      }
    }
    else if ((str.equalsIgnoreCase("DATABASES")) || (str.equalsIgnoreCase("SCHEMAS")))
    {
      kind = 10;
      parseWhere(token, false);
    }
    else if (str.equalsIgnoreCase("ENGINE"))
    {
      UseParser.parseModifiers(this, token);
      engineName = token.next().text;
      // A null word leaves kind at -1, so the statement fails.
      if (engineName != null) {
        kind = 11;
      }
    }
    else if (str.equalsIgnoreCase("ENGINES"))
    {
      kind = 12;
    }
    else if (str.equalsIgnoreCase("ERRORS"))
    {
      kind = 13;
    }
    else if (str.equalsIgnoreCase("FUNCTION"))
    {
      String sub = token.next().text;
      if (sub.equalsIgnoreCase("CODE"))
      {
        kind = 14;
        functionName = token.next().text;
      }
      else if (sub.equalsIgnoreCase("STATUS"))
      {
        kind = 15;
        parseWhere(token, false);
      }
    }
    else if (str.equalsIgnoreCase("GRANTS"))
    {
      kind = 16;
      // Without a FOR clause grantFor stays null; with one, the name is backtick-quoted, for
      // example "FOR admin.local" gives "`admin`.`local`".
      grantFor = parseKeywordName(token, "FOR");
    }
    else if ((str.equalsIgnoreCase("INDEX")) || (str.equalsIgnoreCase("KEYS")) || (str.equalsIgnoreCase("INDEXES")))
    {
      kind = 17;
      // Example: SHOW INDEX FROM t FROM db sets table t and takes db inside parseFrom; with IN db
      // instead, parseFrom leaves it and parseFromTable sets objectName to db.
      parseFrom(token, true);
      parseFromTable(token, false);
      parseWhere(token, false);
    }
    else if (str.equalsIgnoreCase("INNODB"))
    {
      if (token.next().text.equalsIgnoreCase("STATUS")) {
        kind = 18;
      }
    }
    else if (str.equalsIgnoreCase("LOGS"))
    {
      kind = 19;
    }
    else if (str.equalsIgnoreCase("MASTER"))
    {
      if (token.next().text.equalsIgnoreCase("STATUS")) {
        kind = 20;
      }
    }
    else if (str.equalsIgnoreCase("MUTEX"))
    {
      if (token.next().text.equalsIgnoreCase("STATUS")) {
        kind = 21;
      }
    }
    else if (str.equalsIgnoreCase("OPEN"))
    {
      if (token.next().text.equalsIgnoreCase("TABLES"))
      {
        kind = 22;
        parseFromTable(token, false);
        parseWhere(token, false);
      }
    }
    else if (str.equalsIgnoreCase("PRIVILEGES"))
    {
      kind = 23;
    }
    else if (str.equalsIgnoreCase("PROCEDURE"))
    {
      String sub = token.next().text;
      if (sub.equalsIgnoreCase("CODE"))
      {
        kind = 24;
        procedureName = token.next().text;
      }
      else if (sub.equalsIgnoreCase("STATUS"))
      {
        kind = 25;
        parseWhere(token, false);
      }
    }
    else if (str.equalsIgnoreCase("PROCESSLIST"))
    {
      kind = 26;
    }
    else if (str.equalsIgnoreCase("PROFILE"))
    {
      kind = 27;
    }
    else if (str.equalsIgnoreCase("PROFILES"))
    {
      kind = 28;
    }
    else if (str.equalsIgnoreCase("SLAVE"))
    {
      String sub = token.next().text;
      // These checks are independent, but at most one can match a single word.
      if (sub.equalsIgnoreCase("HOSTS")) {
        kind = 29;
      }
      if (sub.equalsIgnoreCase("STATUS")) {
        kind = 30;
      }
    }
    else if (str.equalsIgnoreCase("STATUS"))
    {
      kind = 31;
      parseWhere(token, false);
    }
    else if (str.equalsIgnoreCase("TABLE"))
    {
      if (token.next().text.equalsIgnoreCase("STATUS"))
      {
        kind = 32;
        parseFromTable(token, false);
        parseWhere(token, false);
      }
    }
    else if (str.equalsIgnoreCase("TABLES"))
    {
      kind = 33;
      parseFromTable(token, false);
      parseWhere(token, false);
    }
    else if (str.equalsIgnoreCase("TRIGGERS"))
    {
      kind = 34;
      // Unlike COLUMNS, the FROM clause is optional for TRIGGERS.
      parseFrom(token, false);
      parseWhere(token, false);
    }
    else if (str.equalsIgnoreCase("VARIABLES"))
    {
      kind = 35;
      parseWhere(token, false);
    }
    else if (str.equalsIgnoreCase("WARNINGS"))
    {
      kind = 36;
      parseWhere(token, false);
    }
    else if (str.equalsIgnoreCase("PLUGINS"))
    {
      kind = 38;
    }
    else if (str.equalsIgnoreCase("DB_DEFINITIONS"))
    {
      kind = 39;
    }
    // Reached with -1 for an unknown keyword or a missing second word.
    if (kind == -1) {
      throw ExceptionFactory.newException(Messages.builder("Syntax error.").code(ParseErrors.SYNTAX_ERROR).build());
    }
  }
  
  /**
   * Used only by clone; the instance is empty until copyFrom fills it.
   */
  private ShowStatement()
  {
    super(null);
  }
  
  public int getKind()
  {
    return kind;
  }
  
  public String getScope()
  {
    return scope;
  }
  
  public String getObjectName()
  {
    return objectName;
  }
  
  /**
   * Returns a name only for CREATE FUNCTION (6) and CREATE PROCEDURE (7); CODE forms (14, 24) also
   * store names, but this returns null for them.
   */
  public String getRoutineName()
  {
    if (kind == 6) {
      return functionName;
    }
    if (kind == 7) {
      return procedureName;
    }
    return null;
  }
  
  @Override
  public Condition getCondition()
  {
    return filter;
  }
  
  @Override
  public Object clone()
  {
    ShowStatement block = new ShowStatement();
    block.copyFrom(this);
    return block;
  }
  
  @Override
  protected void copyFrom(QueryBlock block)
  {
    super.copyFrom(block);
    // The cast requires the source to be a ShowStatement; any other QueryBlock throws
    // ClassCastException.
    ShowStatement show = (ShowStatement)block;
    kind = show.kind;
    scope = show.scope;
    objectName = show.objectName;
    functionName = show.functionName;
    procedureName = show.procedureName;
    viewName = show.viewName;
    engineName = show.engineName;
    grantFor = show.grantFor;
    // The condition is cloned so the copy and the original do not share it; the other fields are
    // strings and ints.
    filter = (show.filter == null ? null : (Condition)show.filter.clone());
  }
  
  private void parseTarget(String objectName)
    throws Exception
  {
    // Parses the name string again with a fresh Token, so the backtick-quoted form from the
    // callers is understood.
    JoinNode node = UseParser.parseTableName(new Token(objectName));
    table = node;
    tableName = node.getName();
    // Overwrites objectName with the schema part, replacing any earlier value.
    this.objectName = node.getSchema();
  }
  
  private void parseWhere(Token token, boolean forced)
    throws Exception
  {
    // LIKE is consumed and its pattern becomes a LIKE condition against an empty-named column.
    // WHERE is only peeked, so parseCondition still sees it.
    if (!token.isAtEnd())
    {
      Lexeme word = token.peek();
      String kw = word == null ? "" : word.text;
      if (kw.equalsIgnoreCase("LIKE"))
      {
        token.next();
        String str = token.next().text;
        Literal arg2 = new Literal(DataType.STRING, str);
        ColumnRef arg1 = new ColumnRef("");
        filter = new ArgumentKey(arg1, Operator.LIKE, arg2);
        return;
      }
      if (kw.equalsIgnoreCase("WHERE"))
      {
        filter = UseParser.parseCondition(token, this);
        return;
      }
    }
    // Every caller in this class passes false, so a missing clause is silently accepted.
    if (forced) {
      throw ExceptionFactory.newException(Messages.builder("LIKE or WHERE clause is missing.").code(ParseErrors.SYNTAX_ERROR).build());
    }
  }
  
  private void parseFrom(Token token, boolean forced)
    throws Exception
  {
    String objectName = null;
    objectName = parseFirstKeywordName(token, new String[] { "FROM", "IN" });
    // Example: SHOW COLUMNS FROM db.t gives "`db`.`t`", so parseTarget sets tableName t and
    // objectName db.
    if ((forced) && (objectName == null)) {
      throw ExceptionFactory.newException(Messages.builder("FROM clause is missing.").code(ParseErrors.SYNTAX_ERROR).build());
    }
    if (objectName == null) {
      return;
    }
    parseTarget(objectName);
    // Only a second FROM is handled here; a following IN is left for the caller.
    if (token.peek().is("FROM"))
    {
      token.next();
      this.objectName = token.next().text;
    }
  }
  
  private void parseFromTable(Token token, boolean forced)
    throws Exception
  {
    Lexeme word = token.peek();
    // The single word after FROM or IN becomes objectName, without quoting or a dot part.
    if ((word.is("FROM")) || (word.is("IN")))
    {
      token.next();
      objectName = token.next().text;
      if ((forced) && (StringUtils.isNullOrEmpty(objectName))) {
        throw ExceptionFactory.newException(Messages.builder("FROM clause is missing.").code(ParseErrors.SYNTAX_ERROR).build());
      }
    }
    else if (forced)
    {
      throw ExceptionFactory.newException(Messages.builder("FROM clause is missing.").code(ParseErrors.SYNTAX_ERROR).build());
    }
  }
  
  /**
   * Returns null and consumes nothing when the keyword is absent. Otherwise it returns the
   * following name backtick-quoted, with an optional second part after a dot, such as "`db`.`t`".
   */
  private String parseKeywordName(Token token, String keyword)
    throws Exception
  {
    if (!token.isAtEnd())
    {
      Lexeme word = token.peek();
      String s = word == null ? "" : word.text;
      if (s.equalsIgnoreCase(keyword))
      {
        token.next();
        
        StringBuffer buff = new StringBuffer();
        Lexeme lexeme = token.next();
        buff.append("`").append(lexeme.text).append("`");
        Lexeme dot = token.peek();
        if (dot.is("."))
        {
          buff.append(dot.text);
          
          // The dot was only peeked, so it is consumed here before the second name is read.
          token.next();
          lexeme = token.next();
          buff.append("`").append(lexeme.text).append("`");
        }
        return buff.toString();
      }
    }
    return null;
  }
  
  private String parseFirstKeywordName(Token token, String[] keywords)
    throws Exception
  {
    // Keywords are tried in order and the first one present wins; a miss consumes no tokens.
    for (int i = 0; i < keywords.length; i++)
    {
      String rv = parseKeywordName(token, keywords[i]);
      if (rv != null) {
        return rv;
      }
    }
    return null;
  }
  
  @Override
  public void collectTables(Visitor visitor)
    throws Exception
  {
    // Only objectName is reported; nothing is visited when it is null.
    if (objectName != null)
    {
      JoinNode table = JoinNode.of((String)null, objectName, "");
      visitor.visit(table.toReference());
    }
  }
}
