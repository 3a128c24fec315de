package VelviMex;

/**
 * The data session of a connection: its temporary tables and their rows, and the tables the
 * session keeps for itself (LastResultInfo: the result rows of the last change run). A table
 * named without '#' is the temporary table name#TEMP.
 */
public interface DataSession
{
  /** The factory that makes the open table of a spec (a {@link QueryFactory}). */
  Object getFactory(QuerySpec spec) throws Exception;

  /** The factory of the table of that name (a {@link QueryFactory}). */
  Object getTable(String name) throws Exception;

  /** A cursor over the rows the table of the spec has now; an unknown table is an error. */
  ResultCursor openCursor(QuerySpec spec) throws Exception;

  /** Same as {@link #openCursor(QuerySpec)}. */
  ResultCursor openTable(QuerySpec spec) throws Exception;

  /** Drops every row of the table of the spec, keeping its columns. */
  void resetResult(QuerySpec spec) throws Exception;

  /** Gives the table of the spec these columns (and no rows). */
  void setColumns(QuerySpec spec, ColumnDefinition2[] columns) throws Exception;

  /** The columns of the model of the table the spec names (a session over the models gives them). */
  default FieldCollector describe(QuerySpec spec) throws Exception
  {
    // Only a session over the models overrides this; any other session fails for every spec.
    throw new ProtocolException("session", "The session has no model of " + spec.getName() + ".");
  }

  /** Fails when the table does not exist. */
  default void checkTable(String name) throws Exception
  {
    // An unknown table makes openCursor throw; the cursor of a table that exists is closed at
    // once.
    openCursor(QuerySpec.of(name).build()).close();
  }

  /** Same as {@link #openCursor(QuerySpec)}. */
  default ResultCursor select(QuerySpec spec) throws Exception
  {
    return openCursor(spec);
  }

  /** Same as {@link #setColumns(QuerySpec, ColumnDefinition2[])}. */
  default void createTable(QuerySpec spec, ColumnDefinition2[] columns) throws Exception
  {
    // On an existing table this leaves it with the new columns and no rows, as setColumns does.
    setColumns(spec, columns);
  }

  /** Adds the record to the table of the spec (a name it does not have yet adds a column). */
  default void insertRow(QuerySpec spec, ValueMap row) throws Exception
  {
    ((QueryFactory) getFactory(spec)).create(spec).addRow(row);
  }

  /**
   * The spec is built from the name alone, with nothing else set.
   */
  default void createNamedTable(String name, ColumnDefinition2[] columns) throws Exception
  {
    setColumns(QuerySpec.of(name).build(), columns);
  }

  default void insertNamedRow(String name, ValueMap row) throws Exception
  {
    insertRow(QuerySpec.of(name).build(), row);
  }

  /** Drops the table; nothing happens when there is none. */
  void dropTable(String name) throws Exception;
}
