/*
 * Collects result rows from addRow and then, in execute, either emits them one by one through the
 * execution context or builds a decorated batch and sends it to the connection's target. configure
 * must run first, because it supplies the context, template row, error source, columns, defaults
 * and counts, and it creates the row list. The non-batched path raises the error source's first
 * error. The batched path instead records that error's message on each result row.
 */
package VelviMex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class ResultSetWriter
  implements RowReceiver
{
  protected ExecutionContext statement;
  protected ArrayList<JsonObject> rows;
  protected JsonObject rowTemplate;
  protected AbstractMutationOperation errorSource;
  protected ArrayList<ColumnDefinition2> columns;
  protected int minRows;
  protected MutationType commandType;
  protected HashMap<ColumnDefinition2, String[]> defaults;
  protected boolean batched;
  protected ConnectionSettings connection;
  protected SelectFields converter;
  protected FieldCollector resultMeta;
  private int affectedRows;
  
  /**
   * Also empties the collected rows and looks up the connection settings stored under "connection"
   * in the context.
   */
  public void configure(ExecutionContext stmt, JsonObject arow, AbstractMutationOperation sender, ArrayList<ColumnDefinition2> cols, int mr, MutationType ct, HashMap<ColumnDefinition2, String[]> defs, boolean b, SelectFields conv, FieldCollector rm, int ar)
    throws BaseException
  {
    this.statement = stmt;
    this.rowTemplate = arow;
    this.errorSource = sender;
    this.rows = new ArrayList();
    this.columns = cols;
    this.minRows = mr;
    this.commandType = ct;
    this.defaults = defs;
    this.batched = b;
    this.connection = ((ConnectionSettings)stmt.get("connection"));
    this.converter = conv;
    this.resultMeta = rm;
    this.affectedRows = ar;
  }
  
  @Override
  public void addRow(JsonObject arow)
    throws BaseException
  {
    this.rows.add(arow);
  }
  
  public void execute()
    throws BaseException
  {
    if (this.batched) {
      writeBatch();
    } else {
      writeRows();
    }
  }
  
  protected void writeRows()
    throws BaseException
  {
    checkErrors();
    
    int ar;
    // With no collected rows the configured affected count is used, and if it is positive one
    // empty record is added so exactly one row is still emitted. E.g. no rows and a count of 3 set
    // @affectedrows to "3" and emit one row.
    if (this.rows.isEmpty())
    {
      ar = this.affectedRows;
      if (ar > 0) {
        this.rows.add(RecordFactory.newRecord());
      }
    }
    else
    {
      ar = this.rows.size();
    }
    this.statement.setVariable(
      "@affectedrows", 
      StringUtil.fromInt(ar));
    
    // One context row object is refilled for each record: each named field is copied value by
    // value, then columns left null or empty take the template row's value before emitRow.
    JsonObject row = this.statement.getRow();
    for (int i = 0; i < this.rows.size(); i++)
    {
      JsonObject jdr = this.rows.get(i);
      if (jdr == null) {
        jdr = RecordFactory.newRecord();
      }
      for (String name : jdr.getNames())
      {
        int fc = jdr.getValueCount(name);
        for (int j = 0; j < fc; j++) {
          row.setAt(name, jdr.getAt(name, j), j);
        }
      }
      for (ColumnDefinition2 col : this.columns)
      {
        String name = col.getName();
        String val = jdr.get(name);
        if (StringUtil.isNullOrEmpty(val)) {
          row.set(name, this.rowTemplate.get(name));
        }
      }
      this.statement.emitRow();
    }
  }
  
  protected void writeBatch()
    throws BaseException
  {
    buildResults(true);
  }
  
  protected void buildResults(boolean store)
    throws BaseException
  {
    ArrayList errors = this.errorSource.getErrors();
    String emsg = null;
    if (errors != null && errors.size() > 0) {
      emsg = StringUtil.messageOf((Throwable)errors.
        get(0));
    }
    // At least minRows results are produced and missing rows become empty records, e.g. one
    // collected row with minRows 3 yields three rows.
    int count = Math.max(this.rows.size(), this.minRows);
    Vector<JsonObject> finalRows = new Vector();
    for (int i = 0; i < count; i++)
    {
      JsonObject row = i < this.rows.size() ? 
        this.rows.get(i) : 
        null;
      if (row == null) {
        row = RecordFactory.newRecord();
      }
      row = decorateRow(row, i, emsg);
      // A null from decorateRow drops the row; the version here always returns a row.
      if (row != null) {
        finalRows.add(row);
      }
    }
    sendResults(finalRows, store);
  }
  
  protected JsonObject decorateRow(JsonObject row, int idx, String emsg)
    throws BaseException
  {
    if ((row instanceof FlaggedRecord)) {
      ((FlaggedRecord)row).setFlag(true);
    }
    // Rows that already carry Success keep their status. With an error, Success is false for
    // INSERT and UPSERT but true for other command types, with AffectedRows 0 and the message;
    // otherwise Success is true with the configured count.
    if (row.getValueCount("Success") == 0) {
      if (emsg != null)
      {
        boolean fail = (this.commandType == MutationType.INSERT) || 
          (this.commandType == MutationType.UPSERT);
        row.set("Success", StringUtil.fromBoolean(!fail));
        row.set("AffectedRows", "0");
        row.set("ErrorMessage", emsg);
      }
      else
      {
        row.set("Success", StringUtil.fromBoolean(true));
        row.set("AffectedRows", 
          StringUtil.fromInt(this.affectedRows));
      }
    }
    if (this.defaults == null) {
      return row;
    }
    for (ColumnDefinition2 col : this.columns)
    {
      String name = col.getName();
      String val = row.get(name);
      if (StringUtil.isNullOrEmpty(val) && 
        (this.defaults.containsKey(col)))
      {
        String[] strings = 
          this.defaults.get(col);
        // Defaults hold one value per row index, and past the end the first value is reused, e.g.
        // two defaults give row 2 the first one.
        val = idx >= strings.length ? 
          strings[0] : 
          strings[idx];
        row.set(name, val);
      }
    }
    return row;
  }
  
  protected void sendResults(Vector<JsonObject> rows, boolean store)
    throws BaseException
  {
    // A true store flag sends rows together with the column definitions; writeBatch always passes
    // true.
    if (store) {
      sendToConnection(rows);
    } else {
      ConnectionUtil.send(
        this.connection.getTarget(), rows);
    }
  }
  
  protected void sendToConnection(Vector<JsonObject> rows)
    throws BaseException
  {
    ColumnDefinition2[] c = 
      (ColumnDefinition2[])this.columns.
      toArray(new ColumnDefinition2[this.columns.size()]);
    ConnectionUtil.sendColumns(c, this.connection
      .getTarget(), rows);
  }
  
  protected void checkErrors()
    throws ErrorChainException
  {
    ArrayList errors = this.errorSource.getErrors();
    if ((errors != null) && (errors.size() > 0)) {
      // Only the first collected error is raised, wrapped with its detail text; entries must be
      // BaseException for the cast to succeed.
      throwError((BaseException)errors.get(0));
    }
  }
  
  protected void throwError(BaseException ex)
    throws ErrorChainException
  {
    throw ErrorFactory.create(
      ErrorDetail.of(
      ex).getText(), ex);
  }
}
