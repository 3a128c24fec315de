/*
 * Holds one fixed SQL text and the values a caller sets by position, then passes both to the
 * inherited run method when executed. Every index setter funnels into setParameter, which stores
 * the value in a growable vector at index minus one; the stream, reader, Blob, Clob and URL
 * setters read or convert their argument into a byte array or string at set time, so the value is
 * fixed when set. execute closes the previous result set and resets the update count before
 * running, and executeQuery and executeUpdate both build on it. addBatch snapshots the current
 * values, and executeBatch runs each snapshot in order and then empties the batch. Each getter and
 * registerOutParameter throws, as does each setter that takes a parameter name.
 */
package VelviMex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

/**
 * Prepared and callable statement of the driver: one SQL text, run with the parameter values set by
 * index (?, numbered from 1). Parameters are passed in only: output and named parameters are not
 * supported.
 */
public class ShopifyPreparedStatement extends ShopifyStatement implements CallableStatement
{
  /**
   * Fixed at construction; the execute and batch methods that take SQL text refuse it rather than
   * replace this text.
   */
  private final String sql;
  /**
   * Parameter n lives at slot n - 1. Slots never set hold null, so they reach run exactly as a
   * setNull value would, with nothing to tell the two apart.
   */
  private final Vector<Object> parameters = new Vector<Object>();
  /**
   * Each entry is a copy of the parameter values taken by addBatch, so later setter calls do not
   * alter batches already added.
   */
  private final Vector<Object[]> batch = new Vector<Object[]>();

  /**
   * The flags value is passed through to the base statement unchanged; the class factory creates
   * these statements with BLOCKED_WITHOUT_LICENSE and plain statements with 0.
   */
  public ShopifyPreparedStatement(BaseConnection connection, String sql, int flags, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
  {
    super(connection, flags, resultSetType, resultSetConcurrency, resultSetHoldability);
    this.sql = sql;
  }

  private void setParameter(int parameterIndex, Object value) throws SQLException
  {
    // The open check comes before the index check, so a closed statement reports that first even
    // when the index is also bad.
    checkOpen();
    // Only the lower bound is checked: the number of placeholders in the SQL text is not counted
    // here, so any index from 1 upward is accepted. SQLSTATE 07009 is the standard code for an
    // invalid descriptor index.
    if (parameterIndex < 1)
      throw new SQLException("Parameter index " + parameterIndex + " is out of range: parameters are numbered from 1.", "07009");
    // setSize grows the vector with null slots. Example: on an empty vector, setInt(3, 7) grows it
    // to three slots and stores 7 at slot 2, giving [null, null, 7]; a later setInt(1, 5) fits
    // without growing.
    if (parameters.size() < parameterIndex)
      parameters.setSize(parameterIndex);
    parameters.set(parameterIndex - 1, value);
  }

  /**
   * Reads the whole stream into memory. A null stream yields null, the same as setNull. The stream
   * is read to its end but not closed, so the caller still owns it.
   */
  private static byte[] readBytes(InputStream in) throws SQLException
  {
    if (in == null)
      return null;
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // transferTo copies until end of stream, so the length arguments the callers receive are not
      // used to stop early.
      in.transferTo(out);
      return out.toByteArray();
    }
    catch (IOException e)
    {
      // HY000 is the general-error SQLSTATE; the IOException is kept as the cause.
      throw new SQLException("Can't read the parameter stream: " + e.getMessage(), "HY000", e);
    }
  }

  /**
   * Same rules as readBytes, for character data: null gives null, and the reader is drained but
   * not closed.
   */
  private static String readText(Reader in) throws SQLException
  {
    if (in == null)
      return null;
    try
    {
      StringBuilder sb = new StringBuilder();
      char[] buf = new char[4096];
      // Copies in 4096-char chunks until read returns -1 at end of input; each pass appends only
      // the n chars actually read.
      for (int n; (n = in.read(buf)) != -1;)
        sb.append(buf, 0, n);
      return sb.toString();
    }
    catch (IOException e)
    {
      throw new SQLException("Can't read the parameter stream: " + e.getMessage(), "HY000", e);
    }
  }

  private static SQLException outParameters()
  {
    // 0A000 is the standard SQLSTATE for an unsupported feature; all getters and every
    // registerOutParameter overload share this one message.
    return new SQLFeatureNotSupportedException("Output parameters are not supported: a procedure returns its results as a result set.", "0A000");
  }

  private static SQLException namedParameters()
  {
    return new SQLFeatureNotSupportedException("Named parameters are not supported: set parameters by index.", "0A000");
  }

  private static SQLException textGiven()
  {
    // Returned, not thrown, so each overriding method can throw it with a single statement.
    return new SQLException("A prepared statement runs its own SQL text; call the method without SQL.", "HY000");
  }

  @Override
  public boolean execute() throws SQLException
  {
    checkOpen();
    // The previous result set is closed before a new run, so at most one result set from this
    // statement is open at a time.
    if (resultSet != null)
      resultSet.close();
    resultSet = null;
    // -1 is the JDBC value for no update count; it is set before run so a count left by an earlier
    // execution is not returned if this one produces a result set.
    updateCount = -1;
    // toArray copies the current values, so run sees a snapshot; the statement keeps the values
    // afterwards for a repeat execution.
    run(sql, parameters.toArray());
    // True when run left a result set, which executeQuery and executeUpdate use to pick their
    // outcome.
    return resultSet != null;
  }

  @Override
  public ResultSet executeQuery() throws SQLException
  {
    // The statement has already run before this check, so an update sent through executeQuery
    // takes effect and then fails with HY000.
    if (!execute())
      throw new SQLException("The statement did not return a result set.", "HY000");
    return resultSet;
  }

  @Override
  public int executeUpdate() throws SQLException
  {
    // As with executeQuery, the query has already run when this throws; its result set stays as
    // the statement's current one.
    if (execute())
      throw new SQLException("The statement returned a result set; use executeQuery.", "HY000");
    return updateCount;
  }

  @Override
  public void clearParameters() throws SQLException
  {
    checkOpen();
    // Clearing empties the vector, so the next setParameter grows it again from slot 0 with nulls.
    parameters.clear();
  }

  @Override
  public void addBatch() throws SQLException
  {
    checkOpen();
    // The values are not cleared after being added, so a value set for one batch entry carries
    // over into the next unless overwritten.
    batch.add(parameters.toArray());
  }

  @Override
  public void clearBatch() throws SQLException
  {
    checkOpen();
    batch.clear();
  }

  /**
   * Runs the SQL text once for every parameter set added with addBatch.
   */
  @Override
  public int[] executeBatch() throws SQLException
  {
    checkOpen();
    // An empty batch gives an empty array without calling run.
    int[] counts = new int[batch.size()];
    try
    {
      for (int i = 0; i < counts.length; i++)
      {
        // Entries run in the order they were added. If one fails, the entries before it have
        // already been applied.
        run(sql, batch.get(i));
        // A batch is for updates only; a result set at entry i stops the batch with the earlier
        // counts lost, since the array is never returned.
        if (resultSet != null)
          throw new SQLException("A statement of the batch returned a result set.", "HY000");
        counts[i] = updateCount;
      }
    }
    finally
    {
      // The finally clears the batch whether or not every entry ran, so a failed batch is not
      // rerun by the next executeBatch.
      batch.clear();
    }
    return counts;
  }

  /**
   * The columns are known only once the statement has run.
   */
  @Override
  public ResultSetMetaData getMetaData() throws SQLException
  {
    checkOpen();
    // Null before the first execute and after one that produced only an update count.
    return resultSet == null ? null : resultSet.getMetaData();
  }

  @Override
  public ParameterMetaData getParameterMetaData() throws SQLException
  {
    // Not supported: the placeholder count and types are not tracked.
    throw new SQLFeatureNotSupportedException("Parameter metadata is not supported.", "0A000");
  }

  @Override
  public boolean execute(String sql) throws SQLException
  {
    // All four text-taking overrides throw the same error, so the SQL set at construction is the
    // only text this statement can run.
    throw textGiven();
  }

  @Override
  public ResultSet executeQuery(String sql) throws SQLException
  {
    throw textGiven();
  }

  @Override
  public int executeUpdate(String sql) throws SQLException
  {
    throw textGiven();
  }

  @Override
  public void addBatch(String sql) throws SQLException
  {
    throw textGiven();
  }

  // Parameter values by index.

  @Override
  public void setNull(int parameterIndex, int sqlType) throws SQLException
  {
    // The sqlType is not used; null is stored as the value either way.
    setParameter(parameterIndex, null);
  }

  @Override
  public void setBoolean(int parameterIndex, boolean x) throws SQLException
  {
    // Primitives are autoboxed into their wrapper objects before being stored.
    setParameter(parameterIndex, x);
  }

  @Override
  public void setByte(int parameterIndex, byte x) throws SQLException
  {
    setParameter(parameterIndex, x);
  }

  @Override
  public void setShort(int parameterIndex, short x) throws SQLException
  {
    setParameter(parameterIndex, x);
  }

  @Override
  public void setInt(int parameterIndex, int x) throws SQLException
  {
    setParameter(parameterIndex, x);
  }

  @Override
  public void setLong(int parameterIndex, long x) throws SQLException
  {
    setParameter(parameterIndex, x);
  }

  @Override
  public void setFloat(int parameterIndex, float x) throws SQLException
  {
    setParameter(parameterIndex, x);
  }

  @Override
  public void setDouble(int parameterIndex, double x) throws SQLException
  {
    setParameter(parameterIndex, x);
  }

  @Override
  public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
  {
    // BigDecimal, String and byte array values are stored by reference as given.
    setParameter(parameterIndex, x);
  }

  @Override
  public void setString(int parameterIndex, String x) throws SQLException
  {
    setParameter(parameterIndex, x);
  }

  @Override
  public void setBytes(int parameterIndex, byte[] x) throws SQLException
  {
    setParameter(parameterIndex, x);
  }

  @Override
  public void setDate(int parameterIndex, Date x) throws SQLException
  {
    // Date, Time and Timestamp values are stored as given; no time zone conversion happens here.
    setParameter(parameterIndex, x);
  }

  @Override
  public void setTime(int parameterIndex, Time x) throws SQLException
  {
    setParameter(parameterIndex, x);
  }

  @Override
  public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
  {
    setParameter(parameterIndex, x);
  }

  @Override
  public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException
  {
    // ASCII and Unicode stream data is stored as raw bytes, not decoded to text, the same as
    // setBinaryStream.
    setParameter(parameterIndex, readBytes(x));
  }

  @Override
  public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException
  {
    setParameter(parameterIndex, readBytes(x));
  }

  @Override
  public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException
  {
    setParameter(parameterIndex, readBytes(x));
  }

  @Override
  public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
  {
    // The target SQL type is not used; the object is stored unchanged, as with the two-argument
    // setObject.
    setParameter(parameterIndex, x);
  }

  @Override
  public void setObject(int parameterIndex, Object x) throws SQLException
  {
    setParameter(parameterIndex, x);
  }

  @Override
  public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException
  {
    // The reader is read in full now and stored as a String.
    setParameter(parameterIndex, readText(x));
  }

  @Override
  public void setRef(int parameterIndex, Ref x) throws SQLException
  {
    // Unsupported parameter types throw 0A000 and leave the stored parameter values unchanged.
    throw new SQLFeatureNotSupportedException("Ref parameters are not supported.", "0A000");
  }

  @Override
  public void setBlob(int parameterIndex, Blob x) throws SQLException
  {
    // JDBC Blob positions start at 1, so reading from 1 for length bytes copies the whole value;
    // the long length is narrowed to int for the getBytes call.
    setParameter(parameterIndex, x == null ? null : x.getBytes(1, (int)x.length()));
  }

  @Override
  public void setClob(int parameterIndex, Clob x) throws SQLException
  {
    // Clob content is copied out as a String, reading from position 1 for the whole length.
    setParameter(parameterIndex, x == null ? null : x.getSubString(1, (int)x.length()));
  }

  @Override
  public void setArray(int parameterIndex, Array x) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("Array parameters are not supported.", "0A000");
  }

  @Override
  public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException
  {
    // The Calendar is not applied; the value is stored exactly as for the overload without one.
    setParameter(parameterIndex, x);
  }

  @Override
  public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException
  {
    setParameter(parameterIndex, x);
  }

  @Override
  public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException
  {
    setParameter(parameterIndex, x);
  }

  @Override
  public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException
  {
    setParameter(parameterIndex, null);
  }

  @Override
  public void setURL(int parameterIndex, URL x) throws SQLException
  {
    // Stored as the URL's string form.
    setParameter(parameterIndex, x == null ? null : x.toString());
  }

  @Override
  public void setRowId(int parameterIndex, RowId x) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("RowId parameters are not supported.", "0A000");
  }

  @Override
  public void setNString(int parameterIndex, String x) throws SQLException
  {
    setParameter(parameterIndex, x);
  }

  @Override
  public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException
  {
    // The length is not used; the reader is drained to its end as for the other reader setters.
    setParameter(parameterIndex, readText(x));
  }

  @Override
  public void setNClob(int parameterIndex, NClob x) throws SQLException
  {
    // NClob content is copied out as a String the same way as setClob.
    setParameter(parameterIndex, x == null ? null : x.getSubString(1, (int)x.length()));
  }

  @Override
  public void setClob(int parameterIndex, Reader x, long length) throws SQLException
  {
    setParameter(parameterIndex, readText(x));
  }

  @Override
  public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException
  {
    // Blob data given as a stream is read to its end now; the stream is not closed here.
    setParameter(parameterIndex, readBytes(x));
  }

  @Override
  public void setNClob(int parameterIndex, Reader x, long length) throws SQLException
  {
    setParameter(parameterIndex, readText(x));
  }

  @Override
  public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException
  {
    // SQLXML is refused like Ref, Array and RowId.
    throw new SQLFeatureNotSupportedException("SQLXML parameters are not supported.", "0A000");
  }

  @Override
  public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException
  {
    // Both the target type and the scale or length are not used; the object is stored unchanged.
    setParameter(parameterIndex, x);
  }

  @Override
  public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException
  {
    // The long-length stream overloads share readBytes and readText with the int-length ones, so
    // both read the whole input.
    setParameter(parameterIndex, readBytes(x));
  }

  @Override
  public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException
  {
    setParameter(parameterIndex, readBytes(x));
  }

  @Override
  public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException
  {
    setParameter(parameterIndex, readText(x));
  }

  @Override
  public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
  {
    // The overloads without a length behave the same as those with one, since no setter here
    // limits the read.
    setParameter(parameterIndex, readBytes(x));
  }

  @Override
  public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
  {
    setParameter(parameterIndex, readBytes(x));
  }

  @Override
  public void setCharacterStream(int parameterIndex, Reader x) throws SQLException
  {
    setParameter(parameterIndex, readText(x));
  }

  @Override
  public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException
  {
    setParameter(parameterIndex, readText(x));
  }

  @Override
  public void setClob(int parameterIndex, Reader x) throws SQLException
  {
    setParameter(parameterIndex, readText(x));
  }

  @Override
  public void setBlob(int parameterIndex, InputStream x) throws SQLException
  {
    setParameter(parameterIndex, readBytes(x));
  }

  @Override
  public void setNClob(int parameterIndex, Reader x) throws SQLException
  {
    setParameter(parameterIndex, readText(x));
  }

  @Override
  public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException
  {
    // No parameter can be registered for output, so each matching getter below also throws.
    throw outParameters();
  }

  @Override
  public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public boolean wasNull() throws SQLException
  {
    checkOpen();
    // No output parameter can ever be read, so there is never a last read value that was null; the
    // open check still applies.
    return false;
  }

  /**
   * Every getter by index throws the same 0A000 error, whatever its type; results must be read
   * from the result set.
   */
  @Override
  public String getString(int parameterIndex) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public boolean getBoolean(int parameterIndex) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public byte getByte(int parameterIndex) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public short getShort(int parameterIndex) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public int getInt(int parameterIndex) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public long getLong(int parameterIndex) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public float getFloat(int parameterIndex) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public double getDouble(int parameterIndex) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException
  {
    // The deprecated scale form throws the same way as the other getters.
    throw outParameters();
  }

  @Override
  public byte[] getBytes(int parameterIndex) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public Date getDate(int parameterIndex) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public Time getTime(int parameterIndex) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public Timestamp getTimestamp(int parameterIndex) throws SQLException
  {
    throw outParameters();
  }

  /**
   * getObject with or without a type map throws too; no map is consulted.
   */
  @Override
  public Object getObject(int parameterIndex) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public BigDecimal getBigDecimal(int parameterIndex) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public Ref getRef(int parameterIndex) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public Blob getBlob(int parameterIndex) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public Clob getClob(int parameterIndex) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public Array getArray(int parameterIndex) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public Date getDate(int parameterIndex, Calendar cal) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public Time getTime(int parameterIndex, Calendar cal) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException
  {
    throw outParameters();
  }

  /**
   * Registration by name is refused with the output-parameter message, not the named-parameter
   * one, since output is refused in any form.
   */
  @Override
  public void registerOutParameter(String parameterName, int sqlType) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public URL getURL(int parameterIndex) throws SQLException
  {
    throw outParameters();
  }

  /**
   * Every setter by name throws 0A000; values must be set by index through the overloads above.
   */
  @Override
  public void setURL(String parameterName, URL x) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setNull(String parameterName, int sqlType) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setBoolean(String parameterName, boolean x) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setByte(String parameterName, byte x) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setShort(String parameterName, short x) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setInt(String parameterName, int x) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setLong(String parameterName, long x) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setFloat(String parameterName, float x) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setDouble(String parameterName, double x) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setString(String parameterName, String x) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setBytes(String parameterName, byte[] x) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setDate(String parameterName, Date x) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setTime(String parameterName, Time x) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setTimestamp(String parameterName, Timestamp x) throws SQLException
  {
    throw namedParameters();
  }

  /**
   * The stream setters by name throw before touching the stream, so nothing is read from it.
   */
  @Override
  public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setObject(String parameterName, Object x, int targetSqlType, int scaleOrLength) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setObject(String parameterName, Object x) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setCharacterStream(String parameterName, Reader x, int length) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setDate(String parameterName, Date x, Calendar cal) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setTime(String parameterName, Time x, Calendar cal) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setNull(String parameterName, int sqlType, String typeName) throws SQLException
  {
    throw namedParameters();
  }

  /**
   * Getters by name report the output-parameter error rather than the named-parameter one, since
   * no output value exists to fetch by any key.
   */
  @Override
  public String getString(String parameterName) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public boolean getBoolean(String parameterName) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public byte getByte(String parameterName) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public short getShort(String parameterName) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public int getInt(String parameterName) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public long getLong(String parameterName) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public float getFloat(String parameterName) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public double getDouble(String parameterName) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public byte[] getBytes(String parameterName) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public Date getDate(String parameterName) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public Time getTime(String parameterName) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public Timestamp getTimestamp(String parameterName) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public Object getObject(String parameterName) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public BigDecimal getBigDecimal(String parameterName) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public Ref getRef(String parameterName) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public Blob getBlob(String parameterName) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public Clob getClob(String parameterName) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public Array getArray(String parameterName) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public Date getDate(String parameterName, Calendar cal) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public Time getTime(String parameterName, Calendar cal) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public URL getURL(String parameterName) throws SQLException
  {
    throw outParameters();
  }

  /**
   * RowId is refused for reading as well as for setting by index.
   */
  @Override
  public RowId getRowId(int parameterIndex) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public RowId getRowId(String parameterName) throws SQLException
  {
    throw outParameters();
  }

  /**
   * The RowId setter by name gives the named-parameter error, not the RowId one, as the name is
   * rejected before the type matters.
   */
  @Override
  public void setRowId(String parameterName, RowId x) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setNString(String parameterName, String x) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setNClob(String parameterName, NClob x) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setClob(String parameterName, Reader x, long length) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setBlob(String parameterName, InputStream x, long length) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setNClob(String parameterName, Reader x, long length) throws SQLException
  {
    throw namedParameters();
  }

  /**
   * NClob getters follow the same rule as all the other getters.
   */
  @Override
  public NClob getNClob(int parameterIndex) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public NClob getNClob(String parameterName) throws SQLException
  {
    throw outParameters();
  }

  /**
   * The SQLXML setter by name throws the named-parameter error, while setSQLXML by index throws
   * its own unsupported-type error.
   */
  @Override
  public void setSQLXML(String parameterName, SQLXML x) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public SQLXML getSQLXML(int parameterIndex) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public SQLXML getSQLXML(String parameterName) throws SQLException
  {
    throw outParameters();
  }

  /**
   * NString and character stream getters throw as well; no character data is returned through this
   * statement.
   */
  @Override
  public String getNString(int parameterIndex) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public String getNString(String parameterName) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public Reader getNCharacterStream(int parameterIndex) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public Reader getNCharacterStream(String parameterName) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public Reader getCharacterStream(int parameterIndex) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public Reader getCharacterStream(String parameterName) throws SQLException
  {
    throw outParameters();
  }

  /**
   * Blob and Clob setters by name throw without reading their argument.
   */
  @Override
  public void setBlob(String parameterName, Blob x) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setClob(String parameterName, Clob x) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException
  {
    throw namedParameters();
  }

  /**
   * The length-free stream setters by name are refused the same way as the versions taking a
   * length.
   */
  @Override
  public void setAsciiStream(String parameterName, InputStream x) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setBinaryStream(String parameterName, InputStream x) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setCharacterStream(String parameterName, Reader x) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setNCharacterStream(String parameterName, Reader x) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setClob(String parameterName, Reader x) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setBlob(String parameterName, InputStream x) throws SQLException
  {
    throw namedParameters();
  }

  @Override
  public void setNClob(String parameterName, Reader x) throws SQLException
  {
    throw namedParameters();
  }

  /**
   * The typed getObject forms added in JDBC 4.1 throw the same output-parameter error as the other
   * getters.
   */
  @Override
  public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException
  {
    throw outParameters();
  }

  @Override
  public <T> T getObject(String parameterName, Class<T> type) throws SQLException
  {
    throw outParameters();
  }
}
