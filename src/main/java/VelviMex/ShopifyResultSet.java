/*
 * Adapts a row cursor to the JDBC ResultSet interface, as a read-only, forward-only set. next
 * advances the cursor and counts delivered rows in row, stopping early at the owning statement's
 * MaxRows. The getters that return data read through value, which checks that the set is open,
 * that a row is current and that the index is in range, then reads the cursor by zero-based index
 * and records wasNull. Typed getters convert that raw object through decimal for numbers, integer
 * for range-checked whole numbers and moment for dates and times, and label getters resolve names
 * with findColumn before delegating by index. Scrolling calls fail with HY106, update calls fail
 * with 0A000, and close closes the cursor once and notifies the statement.
 */
package VelviMex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Read-only, forward-only result set over a cursor of the SQL engine (ExecutionOptions): values
 * are converted to the type each getter asks for, and the metadata comes from the cursor's column
 * definitions. Columns are numbered from 1; names are found without regard to case.
 */
public class ShopifyResultSet implements ResultSet
{
  /**
   * May be null; next, close and getHoldability test it first, so without a statement there is no
   * MaxRows limit, no close notice, and holdability reports HOLD_CURSORS_OVER_COMMIT.
   */
  private final ShopifyStatement statement;
  /**
   * Supplies the column definitions, row advance, values by zero-based index, the row count and
   * close; close here closes it.
   */
  private final ExecutionOptions cursor;
  /**
   * Read once in the constructor and shared by value, findColumn, getObject and getMetaData; slot
   * i here is JDBC column i + 1.
   */
  private final ColumnDefinition2[] columns;
  /** The current row, counted from 1; 0 before the first row. */
  private int row;
  /**
   * Set once next runs out of rows or reaches MaxRows and never cleared, so later next calls
   * return false without touching the cursor and value refuses to read.
   */
  private boolean afterLast;
  /**
   * Each call to value overwrites it, so it reflects the most recent read, including the second
   * read that decimal makes inside integer and getDouble.
   */
  private boolean wasNull;
  /**
   * Set at the start of close; checkOpen turns it into HY010 on most methods, while some, such as
   * isClosed, getType and getConcurrency, answer without checking.
   */
  private boolean closed;
  private int fetchSize;
  private SQLWarning warnings;

  /**
   * Column definitions are fetched eagerly, so a cursor that can't describe its columns fails here
   * with an SQLException, not on the first getter.
   */
  public ShopifyResultSet(ShopifyStatement statement, ExecutionOptions cursor) throws SQLException
  {
    this.statement = statement;
    this.cursor = cursor;
    try
    {
      this.columns = cursor.getColumns();
    }
    catch (Exception e)
    {
      throw cursorError(e);
    }
  }

  /**
   * An SQLException from the cursor is kept as it is, so its SQLSTATE survives; any other
   * exception becomes a general HY000 error with its message and the original as cause.
   */
  private static SQLException cursorError(Exception e)
  {
    if (e instanceof SQLException)
      return (SQLException)e;
    return new SQLException(e.getMessage(), "HY000", e);
  }

  /**
   * HY010 is the SQLSTATE for a call made out of sequence, here any read after close.
   */
  private void checkOpen() throws SQLException
  {
    if (closed)
      throw new SQLException("The result set is closed.", "HY010");
  }

  /**
   * A new exception on each call, typed as SQLFeatureNotSupportedException with 0A000, so callers
   * can tell a refused update from a data error.
   */
  private SQLException readOnly()
  {
    return new SQLFeatureNotSupportedException("The result set is read-only.", "0A000");
  }

  /**
   * HY106 is the SQLSTATE for a fetch type out of range; each scrolling method and any fetch
   * direction other than forward end here.
   */
  private SQLException forwardOnly()
  {
    return new SQLException("The result set is forward-only.", "HY106");
  }

  /**
   * The value of the column in the current row; sets wasNull.
   */
  private Object value(int columnIndex) throws SQLException
  {
    checkOpen();
    // row is 0 before the first next and afterLast is set after the end; neither leaves a current
    // row, which is SQLSTATE 24000.
    if (row == 0 || afterLast)
      throw new SQLException("The result set has no current row.", "24000");
    // With three columns, index 0 or 4 fails with 07009, and index 2 reads cursor slot 1.
    if (columnIndex < 1 || columnIndex > columns.length)
      throw new SQLException("Column index " + columnIndex + " is out of range 1.." + columns.length + ".", "07009");
    Object v;
    try
    {
      v = cursor.getValue(columnIndex - 1);
    }
    catch (Exception e)
    {
      throw cursorError(e);
    }
    // Set before any conversion, so a getter that returns 0 or false for NULL still lets the
    // caller tell the two apart through wasNull.
    wasNull = (v == null);
    return v;
  }

  private static SQLException conversionError(Object v, String type)
  {
    return new SQLException("Can't convert the value '" + v + "' to " + type + ".", "22018");
  }

  /**
   * A BigDecimal passes through, true and false become 1 and 0, and anything else is parsed from
   * its trimmed text, so " 12.50 " gives 12.50 and "abc" fails with 22018; NULL gives null.
   */
  private BigDecimal decimal(int columnIndex) throws SQLException
  {
    Object v = value(columnIndex);
    if (v == null)
      return null;
    if (v instanceof BigDecimal)
      return (BigDecimal)v;
    if (v instanceof Boolean)
      return ((Boolean)v) ? BigDecimal.ONE : BigDecimal.ZERO;
    try
    {
      // Going through toString means a Double 0.1 gives the BigDecimal 0.1 rather than its exact
      // binary value, while the text "NaN" or "Infinity" won't parse and fails with 22018.
      return new BigDecimal(v.toString().trim());
    }
    catch (NumberFormatException e)
    {
      throw conversionError(v, "a number");
    }
  }

  /**
   * Reads a whole number and checks it against [min, max] for the caller's Java type; NULL gives
   * 0, which the caller can only tell from a real 0 through wasNull.
   */
  private long integer(int columnIndex, long min, long max, String type) throws SQLException
  {
    Object v = value(columnIndex);
    if (v == null)
      return 0;
    long l;
    // Integer-valued Number types convert directly, and a Double or Float here is truncated by
    // longValue, so 3.9 gives 3.
    if (v instanceof Number && !(v instanceof BigDecimal))
      l = ((Number)v).longValue();
    else if (v instanceof Boolean)
      l = ((Boolean)v) ? 1 : 0;
    else
    {
      // BigDecimals and text go through decimal, which reads the value again, then the fraction is
      // dropped toward zero: "-7.8" gives -7, while "1e30" overflows longValueExact and fails
      // naming the target type.
      try
      {
        l = decimal(columnIndex).setScale(0, RoundingMode.DOWN).longValueExact();
      }
      catch (ArithmeticException e)
      {
        throw conversionError(v, type);
      }
    }
    // For getByte a value of 200 converts fine but fails here, since 200 is above 127, and the
    // message names TINYINT.
    if (l < min || l > max)
      throw conversionError(v, type);
    return l;
  }

  /**
   * Picks a java.util.Date subclass by the value's form: a Date passes through, a Number is taken
   * as milliseconds since the epoch, and text is told apart by its length and ending.
   */
  private java.util.Date moment(int columnIndex) throws SQLException
  {
    Object v = value(columnIndex);
    if (v == null || v instanceof java.util.Date)
      return (java.util.Date)v;
    if (v instanceof Number)
      return new Timestamp(((Number)v).longValue());
    String s = v.toString().trim();
    try
    {
      // Ten characters are read as a yyyy-mm-dd date and eight as an hh:mm:ss time; valueOf throws
      // IllegalArgumentException for other text of that length, which becomes 22018.
      if (s.length() == 10)
        return Date.valueOf(s);
      if (s.length() == 8)
        return Time.valueOf(s);
      // an instant in UTC, as the API gives it (2024-02-01T10:00:00Z)
      if (s.endsWith("Z"))
        return Timestamp.from(java.time.Instant.parse(s));
      // Other text must fit the yyyy-mm-dd hh:mm:ss[.f...] form of Timestamp.valueOf; swapping T
      // for a space lets the ISO form without a zone, ending for example T10:00:00.5, parse too.
      return Timestamp.valueOf(s.replace('T', ' '));
    }
    catch (IllegalArgumentException | java.time.DateTimeException e)
    {
      throw conversionError(v, "a date or time");
    }
  }

  /**
   * Moves to the next row of the cursor; the statement's MaxRows ends the rows early.
   */
  @Override
  public boolean next() throws SQLException
  {
    checkOpen();
    // Once the end is reached, later calls stay false without calling the cursor again.
    if (afterLast)
      return false;
    try
    {
      // Checked before cursor.next, so with MaxRows 5 the sixth call sees row 5 and stops without
      // reading a sixth row; 0 means no limit.
      int maxRows = statement == null ? 0 : statement.getMaxRows();
      if ((maxRows > 0 && row >= maxRows) || !cursor.next())
      {
        afterLast = true;
        return false;
      }
    }
    catch (Exception e)
    {
      throw cursorError(e);
    }
    // Counted only after the cursor confirms a row, so row equals the number of rows delivered.
    row++;
    return true;
  }

  @Override
  public void close() throws SQLException
  {
    // A second close does nothing.
    if (closed)
      return;
    // Marked closed before the cursor is closed, so if cursor.close throws, the set still counts
    // as closed and a retry won't close the cursor again.
    closed = true;
    try
    {
      cursor.close();
    }
    catch (Exception e)
    {
      throw cursorError(e);
    }
    finally
    {
      // In finally so the statement hears of the close even when the cursor fails.
      if (statement != null)
        statement.resultClosed(this);
    }
  }

  @Override
  public boolean isClosed() throws SQLException
  {
    return closed;
  }

  @Override
  public boolean wasNull() throws SQLException
  {
    checkOpen();
    return wasNull;
  }

  @Override
  public int findColumn(String columnLabel) throws SQLException
  {
    checkOpen();
    // Linear scan by name ignoring case; with duplicate names the first match wins, and a null
    // label throws NullPointerException from equalsIgnoreCase.
    for (int i = 0; i < columns.length; i++)
    {
      if (columnLabel.equalsIgnoreCase(columns[i].getColumnName()))
        return i + 1;
    }
    // 42S22 is the SQLSTATE for an unknown column.
    throw new SQLException("The result set has no column " + columnLabel + ".", "42S22");
  }

  @Override
  public ResultSetMetaData getMetaData() throws SQLException
  {
    checkOpen();
    // A new metadata object over the same column array on each call.
    return new ShopifyResultSetMetaData(columns);
  }

  @Override
  public Object getObject(int columnIndex) throws SQLException
  {
    // The raw value is returned as the cursor gives it; only String text in a TIMESTAMP column is
    // converted, by reading the value again through getTimestamp and moment.
    Object v = value(columnIndex);
    // a TIMESTAMP column's text (as the answer gives it) is the Timestamp it stands for
    return v instanceof String && columns[columnIndex - 1].getDataType() == java.sql.Types.TIMESTAMP ? getTimestamp(columnIndex) : v;
  }

  @Override
  public String getString(int columnIndex) throws SQLException
  {
    Object v = value(columnIndex);
    // Bytes are decoded as UTF-8, matching getBytes, which encodes text as UTF-8; other values use
    // toString, so a BigDecimal 1E+3 gives "1E+3".
    if (v instanceof byte[])
      return new String((byte[])v, StandardCharsets.UTF_8);
    return v == null ? null : v.toString();
  }

  @Override
  public boolean getBoolean(int columnIndex) throws SQLException
  {
    Object v = value(columnIndex);
    if (v == null)
      return false;
    if (v instanceof Boolean)
      return (Boolean)v;
    // Any nonzero number is true, so 0.5 and -1 both give true.
    if (v instanceof Number)
      return ((Number)v).doubleValue() != 0;
    // Text is trimmed and matched without case for true and false but exactly for 1 and 0, so "
    // TRUE " gives true while "yes" or "2" fails with 22018.
    String s = v.toString().trim();
    if (s.equalsIgnoreCase("true") || s.equals("1"))
      return true;
    if (s.equalsIgnoreCase("false") || s.equals("0"))
      return false;
    throw conversionError(v, "BOOLEAN");
  }

  @Override
  public byte getByte(int columnIndex) throws SQLException
  {
    // The cast can't lose bits because integer has already checked the byte range; the same holds
    // for getShort and getInt below.
    return (byte)integer(columnIndex, Byte.MIN_VALUE, Byte.MAX_VALUE, "TINYINT");
  }

  @Override
  public short getShort(int columnIndex) throws SQLException
  {
    return (short)integer(columnIndex, Short.MIN_VALUE, Short.MAX_VALUE, "SMALLINT");
  }

  @Override
  public int getInt(int columnIndex) throws SQLException
  {
    // A value such as 3000000000 fails the INTEGER range check instead of wrapping to a negative
    // int.
    return (int)integer(columnIndex, Integer.MIN_VALUE, Integer.MAX_VALUE, "INTEGER");
  }

  @Override
  public long getLong(int columnIndex) throws SQLException
  {
    // The range check passes any long, so overflow for BIGINT is caught only by longValueExact
    // inside integer.
    return integer(columnIndex, Long.MIN_VALUE, Long.MAX_VALUE, "BIGINT");
  }

  @Override
  public float getFloat(int columnIndex) throws SQLException
  {
    // Goes through decimal, so even a Float value is turned into text and parsed; NULL gives 0.
    BigDecimal d = decimal(columnIndex);
    return d == null ? 0 : d.floatValue();
  }

  @Override
  public double getDouble(int columnIndex) throws SQLException
  {
    Object v = value(columnIndex);
    // Double and Float values return directly, which keeps NaN and the infinities, whose text
    // would not parse as a BigDecimal.
    if (v instanceof Double || v instanceof Float)
      return ((Number)v).doubleValue();
    // Everything else, NULL included, goes through decimal, which reads the value a second time;
    // NULL gives 0.
    BigDecimal d = decimal(columnIndex);
    return d == null ? 0 : d.doubleValue();
  }

  @Override
  public BigDecimal getBigDecimal(int columnIndex) throws SQLException
  {
    return decimal(columnIndex);
  }

  @Override
  @Deprecated
  public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
  {
    BigDecimal d = decimal(columnIndex);
    // HALF_UP rounding: 2.345 at scale 2 gives 2.35 and 2.344 gives 2.34, while a larger scale
    // only pads zeros.
    return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
  }

  @Override
  public byte[] getBytes(int columnIndex) throws SQLException
  {
    Object v = value(columnIndex);
    // Text becomes UTF-8 bytes, so "é" gives two bytes.
    if (v == null || v instanceof byte[])
      return (byte[])v;
    return v.toString().getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public Date getDate(int columnIndex) throws SQLException
  {
    java.util.Date d = moment(columnIndex);
    // A Timestamp from moment is rewrapped by its milliseconds, so the Date still holds the time
    // of day; only a value that already is a java.sql.Date is returned as is.
    return d == null ? null : (d instanceof Date ? (Date)d : new Date(d.getTime()));
  }

  @Override
  public Time getTime(int columnIndex) throws SQLException
  {
    java.util.Date d = moment(columnIndex);
    // A Date or Timestamp read as a Time keeps its millisecond value, so the date part stays
    // inside the Time.
    return d == null ? null : (d instanceof Time ? (Time)d : new Time(d.getTime()));
  }

  @Override
  public Timestamp getTimestamp(int columnIndex) throws SQLException
  {
    java.util.Date d = moment(columnIndex);
    // A java.sql.Date or Time from moment becomes a Timestamp with the same millisecond value.
    return d == null ? null : (d instanceof Timestamp ? (Timestamp)d : new Timestamp(d.getTime()));
  }

  /**
   * The values are held without a time zone, so the calendar is not needed to read them.
   */
  @Override
  public Date getDate(int columnIndex, Calendar cal) throws SQLException
  {
    return getDate(columnIndex);
  }

  @Override
  public Time getTime(int columnIndex, Calendar cal) throws SQLException
  {
    return getTime(columnIndex);
  }

  @Override
  public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
  {
    return getTimestamp(columnIndex);
  }

  @Override
  public InputStream getAsciiStream(int columnIndex) throws SQLException
  {
    String s = getString(columnIndex);
    // US_ASCII encoding turns each character outside ASCII into '?', so "café" gives the four
    // bytes c, a, f and ?.
    return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
  }

  @Override
  @Deprecated
  public InputStream getUnicodeStream(int columnIndex) throws SQLException
  {
    String s = getString(columnIndex);
    // UTF-16BE gives two bytes per char, so a three-char string gives six bytes.
    return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_16BE));
  }

  @Override
  public InputStream getBinaryStream(int columnIndex) throws SQLException
  {
    byte[] b = getBytes(columnIndex);
    return b == null ? null : new ByteArrayInputStream(b);
  }

  @Override
  public Reader getCharacterStream(int columnIndex) throws SQLException
  {
    String s = getString(columnIndex);
    return s == null ? null : new StringReader(s);
  }

  @Override
  public Reader getNCharacterStream(int columnIndex) throws SQLException
  {
    // National character types are read exactly as ordinary text, here and in getNString.
    return getCharacterStream(columnIndex);
  }

  @Override
  public String getNString(int columnIndex) throws SQLException
  {
    return getString(columnIndex);
  }

  @Override
  public URL getURL(int columnIndex) throws SQLException
  {
    String s = getString(columnIndex);
    try
    {
      // A NULL column gives null without parsing; text that isn't a URL fails with 22018 and keeps
      // the parse error as cause.
      return s == null ? null : new URL(s);
    }
    catch (MalformedURLException e)
    {
      throw new SQLException("The value '" + s + "' is not a URL.", "22018", e);
    }
  }

  @Override
  public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
  {
    Object v;
    // Each listed class maps to its typed getter; any other class falls back to the raw getObject
    // value, which must already be an instance of that class.
    if (type == String.class)
      v = getString(columnIndex);
    else if (type == Integer.class)
      v = getInt(columnIndex);
    else if (type == Long.class)
      v = getLong(columnIndex);
    else if (type == Short.class)
      v = getShort(columnIndex);
    else if (type == Byte.class)
      v = getByte(columnIndex);
    else if (type == Boolean.class)
      v = getBoolean(columnIndex);
    else if (type == Double.class)
      v = getDouble(columnIndex);
    else if (type == Float.class)
      v = getFloat(columnIndex);
    else if (type == BigDecimal.class)
      v = getBigDecimal(columnIndex);
    else if (type == byte[].class)
      v = getBytes(columnIndex);
    else if (type == Date.class)
      v = getDate(columnIndex);
    else if (type == Time.class)
      v = getTime(columnIndex);
    else if (type == Timestamp.class)
      v = getTimestamp(columnIndex);
    else
      v = getObject(columnIndex);
    // Typed getters return 0 or false for NULL, so wasNull, set by that read, turns it back into
    // null: an Integer request on NULL gives null, not 0.
    if (wasNull)
      return null;
    // Reached by a fallback value of another class, such as a plain String column asked for as
    // java.time.LocalDate, which fails with 22018.
    if (!type.isInstance(v))
      throw conversionError(v, type.getName());
    return type.cast(v);
  }

  /**
   * No user-defined types: the type map is not needed.
   */
  @Override
  public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException
  {
    return getObject(columnIndex);
  }

  @Override
  public Ref getRef(int columnIndex) throws SQLException
  {
    // The REF, LOB, ARRAY, ROWID and SQLXML getters all refuse with 0A000 without reading the row
    // or checking that the set is open.
    throw new SQLFeatureNotSupportedException("REF values are not supported.", "0A000");
  }

  @Override
  public Blob getBlob(int columnIndex) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("BLOB values are not supported; use getBytes.", "0A000");
  }

  @Override
  public Clob getClob(int columnIndex) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("CLOB values are not supported; use getString.", "0A000");
  }

  @Override
  public NClob getNClob(int columnIndex) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("NCLOB values are not supported; use getString.", "0A000");
  }

  @Override
  public Array getArray(int columnIndex) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("ARRAY values are not supported.", "0A000");
  }

  @Override
  public RowId getRowId(int columnIndex) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("ROWID values are not supported.", "0A000");
  }

  @Override
  public SQLXML getSQLXML(int columnIndex) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("SQLXML values are not supported; use getString.", "0A000");
  }

  @Override
  public SQLWarning getWarnings() throws SQLException
  {
    checkOpen();
    return warnings;
  }

  @Override
  public void clearWarnings() throws SQLException
  {
    checkOpen();
    warnings = null;
  }

  @Override
  public String getCursorName() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("Positioned updates are not supported.", "0A000");
  }

  @Override
  public boolean isBeforeFirst() throws SQLException
  {
    checkOpen();
    // True only before the first next and only while the cursor may have rows: a count of 0 gives
    // false, while a negative, unknown count still gives true.
    return row == 0 && !afterLast && cursor.getRowCount() != 0;
  }

  @Override
  public boolean isAfterLast() throws SQLException
  {
    checkOpen();
    // An empty result never counts as after the last row, since row stays 0 when the first next
    // already returns false.
    return afterLast && row > 0;
  }

  @Override
  public boolean isFirst() throws SQLException
  {
    checkOpen();
    return row == 1 && !afterLast;
  }

  /**
   * Known only when the cursor knows its row count.
   */
  @Override
  public boolean isLast() throws SQLException
  {
    checkOpen();
    int count = cursor.getRowCount();
    // A cursor reporting 3 rows makes row 3 the last; a negative count means the total is unknown,
    // and the method refuses rather than guess.
    if (count < 0)
      throw new SQLFeatureNotSupportedException("The number of rows is not known before the last row is read.", "0A000");
    return row > 0 && !afterLast && row == count;
  }

  @Override
  public void beforeFirst() throws SQLException
  {
    throw forwardOnly();
  }

  @Override
  public void afterLast() throws SQLException
  {
    throw forwardOnly();
  }

  @Override
  public boolean first() throws SQLException
  {
    throw forwardOnly();
  }

  @Override
  public boolean last() throws SQLException
  {
    throw forwardOnly();
  }

  @Override
  public int getRow() throws SQLException
  {
    checkOpen();
    // Rows are numbered from 1 while on a row, and 0 is reported both before the first row and
    // after the end.
    return afterLast ? 0 : row;
  }

  @Override
  public boolean absolute(int row) throws SQLException
  {
    throw forwardOnly();
  }

  @Override
  public boolean relative(int rows) throws SQLException
  {
    throw forwardOnly();
  }

  @Override
  public boolean previous() throws SQLException
  {
    throw forwardOnly();
  }

  @Override
  public void setFetchDirection(int direction) throws SQLException
  {
    checkOpen();
    // Only FETCH_FORWARD is accepted; FETCH_REVERSE or FETCH_UNKNOWN fail with HY106.
    if (direction != FETCH_FORWARD)
      throw forwardOnly();
  }

  @Override
  public int getFetchDirection() throws SQLException
  {
    checkOpen();
    return FETCH_FORWARD;
  }

  @Override
  public void setFetchSize(int rows) throws SQLException
  {
    checkOpen();
    if (rows < 0)
      throw new SQLException("FetchSize can't be negative.", "HY024");
    fetchSize = rows;
  }

  @Override
  public int getFetchSize() throws SQLException
  {
    checkOpen();
    return fetchSize;
  }

  @Override
  public int getType() throws SQLException
  {
    return TYPE_FORWARD_ONLY;
  }

  @Override
  public int getConcurrency() throws SQLException
  {
    return CONCUR_READ_ONLY;
  }

  @Override
  public int getHoldability() throws SQLException
  {
    return statement == null ? HOLD_CURSORS_OVER_COMMIT : statement.getResultSetHoldability();
  }

  @Override
  public Statement getStatement() throws SQLException
  {
    checkOpen();
    return statement;
  }

  @Override
  public boolean rowUpdated() throws SQLException
  {
    checkOpen();
    // Rows are never changed here, so the three row-change checks are false on any open set.
    return false;
  }

  @Override
  public boolean rowInserted() throws SQLException
  {
    checkOpen();
    return false;
  }

  @Override
  public boolean rowDeleted() throws SQLException
  {
    checkOpen();
    return false;
  }

  @Override
  public void insertRow() throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void deleteRow() throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void refreshRow() throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void cancelRowUpdates() throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void moveToInsertRow() throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void moveToCurrentRow() throws SQLException
  {
    // There is never an insert row to leave, since moveToInsertRow throws, so this only checks
    // that the set is open.
    checkOpen();
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    // Unwraps only to types this object itself is, such as ResultSet or ShopifyResultSet; it wraps
    // nothing else.
    if (iface.isInstance(this))
      return iface.cast(this);
    throw new SQLException("Not a wrapper for " + iface.getName() + ".", "HY000");
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException
  {
    return iface.isInstance(this);
  }

  // Getters by column label: the column is found by name, then read by index.

  @Override
  public String getString(String columnLabel) throws SQLException
  {
    // A closed set fails inside findColumn with HY010 and an unknown label with 42S22, before the
    // index getter runs.
    return getString(findColumn(columnLabel));
  }

  @Override
  public boolean getBoolean(String columnLabel) throws SQLException
  {
    return getBoolean(findColumn(columnLabel));
  }

  @Override
  public byte getByte(String columnLabel) throws SQLException
  {
    return getByte(findColumn(columnLabel));
  }

  @Override
  public short getShort(String columnLabel) throws SQLException
  {
    return getShort(findColumn(columnLabel));
  }

  @Override
  public int getInt(String columnLabel) throws SQLException
  {
    return getInt(findColumn(columnLabel));
  }

  @Override
  public long getLong(String columnLabel) throws SQLException
  {
    return getLong(findColumn(columnLabel));
  }

  @Override
  public float getFloat(String columnLabel) throws SQLException
  {
    return getFloat(findColumn(columnLabel));
  }

  @Override
  public double getDouble(String columnLabel) throws SQLException
  {
    return getDouble(findColumn(columnLabel));
  }

  @SuppressWarnings("deprecation")
  @Override
  public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException
  {
    // The scale is forwarded unchanged; the annotation only quiets the warning for calling the
    // deprecated index version.
    return getBigDecimal(findColumn(columnLabel), scale);
  }

  @Override
  public byte[] getBytes(String columnLabel) throws SQLException
  {
    return getBytes(findColumn(columnLabel));
  }

  @Override
  public Date getDate(String columnLabel) throws SQLException
  {
    return getDate(findColumn(columnLabel));
  }

  @Override
  public Time getTime(String columnLabel) throws SQLException
  {
    return getTime(findColumn(columnLabel));
  }

  @Override
  public Timestamp getTimestamp(String columnLabel) throws SQLException
  {
    return getTimestamp(findColumn(columnLabel));
  }

  @Override
  public InputStream getAsciiStream(String columnLabel) throws SQLException
  {
    return getAsciiStream(findColumn(columnLabel));
  }

  @SuppressWarnings("deprecation")
  @Override
  public InputStream getUnicodeStream(String columnLabel) throws SQLException
  {
    return getUnicodeStream(findColumn(columnLabel));
  }

  @Override
  public InputStream getBinaryStream(String columnLabel) throws SQLException
  {
    return getBinaryStream(findColumn(columnLabel));
  }

  @Override
  public Object getObject(String columnLabel) throws SQLException
  {
    return getObject(findColumn(columnLabel));
  }

  @Override
  public Reader getCharacterStream(String columnLabel) throws SQLException
  {
    return getCharacterStream(findColumn(columnLabel));
  }

  @Override
  public BigDecimal getBigDecimal(String columnLabel) throws SQLException
  {
    return getBigDecimal(findColumn(columnLabel));
  }

  @Override
  public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException
  {
    return getObject(findColumn(columnLabel), map);
  }

  @Override
  public Ref getRef(String columnLabel) throws SQLException
  {
    // Even for unsupported types the label is resolved first, so an unknown name reports 42S22
    // rather than 0A000.
    return getRef(findColumn(columnLabel));
  }

  @Override
  public Blob getBlob(String columnLabel) throws SQLException
  {
    return getBlob(findColumn(columnLabel));
  }

  @Override
  public Clob getClob(String columnLabel) throws SQLException
  {
    return getClob(findColumn(columnLabel));
  }

  @Override
  public Array getArray(String columnLabel) throws SQLException
  {
    return getArray(findColumn(columnLabel));
  }

  @Override
  public Date getDate(String columnLabel, Calendar cal) throws SQLException
  {
    // The calendar is passed on, and the index version ignores it.
    return getDate(findColumn(columnLabel), cal);
  }

  @Override
  public Time getTime(String columnLabel, Calendar cal) throws SQLException
  {
    return getTime(findColumn(columnLabel), cal);
  }

  @Override
  public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException
  {
    return getTimestamp(findColumn(columnLabel), cal);
  }

  @Override
  public URL getURL(String columnLabel) throws SQLException
  {
    return getURL(findColumn(columnLabel));
  }

  @Override
  public RowId getRowId(String columnLabel) throws SQLException
  {
    return getRowId(findColumn(columnLabel));
  }

  @Override
  public NClob getNClob(String columnLabel) throws SQLException
  {
    return getNClob(findColumn(columnLabel));
  }

  @Override
  public SQLXML getSQLXML(String columnLabel) throws SQLException
  {
    return getSQLXML(findColumn(columnLabel));
  }

  @Override
  public String getNString(String columnLabel) throws SQLException
  {
    return getNString(findColumn(columnLabel));
  }

  @Override
  public Reader getNCharacterStream(String columnLabel) throws SQLException
  {
    return getNCharacterStream(findColumn(columnLabel));
  }

  @Override
  public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
  {
    // Same NULL and class rules as the index version, so a NULL column gives null whatever the
    // class asked for.
    return getObject(findColumn(columnLabel), type);
  }

  // A read-only result set takes no updates.

  @Override
  public void updateNull(int columnIndex) throws SQLException
  {
    // None of the update methods checks whether the set is open; each throws the read-only error
    // at once, even after close.
    throw readOnly();
  }

  @Override
  public void updateBoolean(int columnIndex, boolean x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateByte(int columnIndex, byte x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateShort(int columnIndex, short x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateInt(int columnIndex, int x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateLong(int columnIndex, long x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateFloat(int columnIndex, float x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateDouble(int columnIndex, double x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateString(int columnIndex, String x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateBytes(int columnIndex, byte[] x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateDate(int columnIndex, Date x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateTime(int columnIndex, Time x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateObject(int columnIndex, Object x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateNull(String columnLabel) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateBoolean(String columnLabel, boolean x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateByte(String columnLabel, byte x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateShort(String columnLabel, short x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateInt(String columnLabel, int x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateLong(String columnLabel, long x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateFloat(String columnLabel, float x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateDouble(String columnLabel, double x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateString(String columnLabel, String x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateBytes(String columnLabel, byte[] x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateDate(String columnLabel, Date x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateTime(String columnLabel, Time x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateObject(String columnLabel, Object x) throws SQLException
  {
    throw readOnly();
  }

  /**
   * updateRow, like insertRow and deleteRow, reports 0A000 rather than HY106, since no row can be
   * changed in any position.
   */
  @Override
  public void updateRow() throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateRef(int columnIndex, Ref x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateRef(String columnLabel, Ref x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateBlob(int columnIndex, Blob x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateBlob(String columnLabel, Blob x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateClob(int columnIndex, Clob x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateClob(String columnLabel, Clob x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateArray(int columnIndex, Array x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateArray(String columnLabel, Array x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateRowId(int columnIndex, RowId x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateRowId(String columnLabel, RowId x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateNString(int columnIndex, String x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateNString(String columnLabel, String x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateNClob(int columnIndex, NClob x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateNClob(String columnLabel, NClob x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException
  {
    throw readOnly();
  }

  /**
   * The overloads with long lengths below refuse in the same way as the int-length ones above.
   */
  @Override
  public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateClob(int columnIndex, Reader x, long length) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateClob(String columnLabel, Reader x, long length) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateNClob(int columnIndex, Reader x, long length) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateNClob(String columnLabel, Reader x, long length) throws SQLException
  {
    throw readOnly();
  }

  /**
   * The overloads without a length refuse too, so no stream or reader argument is ever read here.
   */
  @Override
  public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateCharacterStream(int columnIndex, Reader x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateCharacterStream(String columnLabel, Reader x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateBlob(int columnIndex, InputStream x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateBlob(String columnLabel, InputStream x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateClob(int columnIndex, Reader x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateClob(String columnLabel, Reader x) throws SQLException
  {
    throw readOnly();
  }

  /**
   * The Reader is left untouched, so the caller still owns it and must close it.
   */
  @Override
  public void updateNClob(int columnIndex, Reader x) throws SQLException
  {
    throw readOnly();
  }

  @Override
  public void updateNClob(String columnLabel, Reader x) throws SQLException
  {
    throw readOnly();
  }
}
