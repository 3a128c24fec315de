package VelviMex;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The MySQL remoting server: serves the driver to MySQL clients on a loopback port. A client that
 * gives the user and password the server was started with (mysql_native_password) gets a driver
 * connection, opened through DriverConnectionFactory for the server's connection string; its
 * commands run on that connection and are answered with the packets PacketWriter builds.
 * <p>
 * Start: java VelviMex.MySqlServer PORT USER PASSWORD CONNECTION_STRING
 */
public class MySqlServer implements Runnable
{
  /**
   * This is the only auth plugin that is checked; a client that names another plugin is sent an
   * auth switch request for this one.
   */
  private static final String NATIVE_PASSWORD = "mysql_native_password";

  /**
   * Server capabilities: LONG_PASSWORD, CONNECT_WITH_DB, PROTOCOL_41, TRANSACTIONS,
   * SECURE_CONNECTION and PLUGIN_AUTH.
   */
  private static final int CAPABILITIES = 1 | 8 | 0x200 | 0x2000 | 0x8000 | 0x80000;

  /**
   * These flag bits are tested in the client's capabilities: whether its handshake answer carries
   * a database name and a plugin name.
   */
  private static final int CONNECT_WITH_DB = 8;
  private static final int PLUGIN_AUTH = 0x80000;

  /** utf8_general_ci, the collation of the text the server sends. */
  private static final int UTF8_GENERAL_CI = 33;

  /** SERVER_STATUS_AUTOCOMMIT: every change is committed as it runs. */
  private static final int STATUS_AUTOCOMMIT = 2;

  private final ServerSocket listener;
  private final String user;
  private final String password;
  private final String connectionString;
  /**
   * Only the accept loop in run changes this; it numbers the clients and becomes the connection id
   * sent in each handshake.
   */
  private int connections = 0;

  public MySqlServer(int port, String user, String password, String connectionString) throws IOException
  {
    // The socket binds to loopback only, with a backlog of 50; port 0 takes a free port, which
    // getPort then reports.
    this.listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    this.user = user;
    this.password = password;
    this.connectionString = connectionString;
  }

  public int getPort()
  {
    return listener.getLocalPort();
  }

  public void close() throws IOException
  {
    // Closing the listener makes accept in run throw, which ends the accept loop.
    listener.close();
  }

  /** Accepts clients until the server is closed, each served on a thread of its own. */
  @Override
  public void run()
  {
    try
    {
      // Each client gets its own thread and id; any failing accept, including the one after close,
      // ends the loop and no more clients are served.
      while (true)
      {
        Client client = new Client(listener.accept(), ++connections);
        new Thread(client, "MySqlServer client " + connections).start();
      }
    }
    catch (IOException e)
    {
      // closed
    }
  }

  public static void main(String[] args) throws Exception
  {
    // A wrong argument count exits with status 2; a port that is not a number throws
    // NumberFormatException.
    if (args.length != 4)
    {
      System.err.println("Usage: java VelviMex.MySqlServer PORT USER PASSWORD CONNECTION_STRING");
      System.exit(2);
    }
    MySqlServer server = new MySqlServer(Integer.parseInt(args[0]), args[1], args[2], args[3]);
    System.out.println("MySQL remoting server on 127.0.0.1:" + server.getPort());
    // run blocks this thread until the server is closed.
    server.run();
  }

  /**
   * The mysql_native_password answer to the seed: SHA1(password) XOR SHA1(seed + SHA1(SHA1(password))),
   * nothing for an empty password.
   */
  static byte[] scramble(String password, byte[] seed) throws Exception
  {
    // An empty password expects an empty auth response.
    if (password.length() == 0)
      return new byte[0];
    MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
    byte[] stage1 = sha1.digest(password.getBytes(StandardCharsets.UTF_8));
    byte[] stage2 = sha1.digest(stage1);
    // digest resets the MessageDigest, so this update starts a fresh hash: SHA1(seed + stage2).
    sha1.update(seed);
    byte[] result = sha1.digest(stage2);
    // Both arrays are 20 bytes (SHA-1), so the XOR covers the whole result.
    for (int i = 0; i < result.length; i++)
      result[i] ^= stage1[i];
    return result;
  }

  /** One client connection: the handshake, then its commands until it quits. */
  private class Client implements Runnable
  {
    private final Socket socket;
    private final int id;
    private final Charset charset = StandardCharsets.UTF_8;
    private DataInputStream in;
    private OutputStream out;
    /** The sequence number of the next packet sent. */
    private int seq;
    private ConnectionSettings settings;
    private Connection connection;

    Client(Socket socket, int id)
    {
      this.socket = socket;
      this.id = id;
    }

    @Override
    public void run()
    {
      // try-with-resources closes the socket on every path, including failed authentication.
      try (Socket s = socket)
      {
        in = new DataInputStream(s.getInputStream());
        out = s.getOutputStream();
        if (!authenticate())
          return;
        try
        {
          // The driver connection is opened only after authentication succeeds; a failure here is
          // sent as an error packet and ends the session.
          settings = (ConnectionSettings) new DriverConnectionFactory().open(user, ShopifyDriver.DRIVER_NAME, connectionString, charset.name()).getDataConnection();
          settings.initiateOAuth();
          connection = new LicensedConnection(settings);
        }
        catch (Exception e)
        {
          sendError(e);
          return;
        }
        // The login OK uses seq as readPacket left it, one past the client's last packet.
        send(PacketWriter.writeOkPacket((byte) seq, 0, 0, 0, "", false, charset));
        byte[] command;
        // The loop stops on a closed connection, an empty packet or 0x01 (COM_QUIT); every other
        // command is answered.
        while ((command = readPacket()) != null && command.length > 0 && command[0] != 0x01)
          answer(command);
      }
      catch (Exception e)
      {
        // the client went away
      }
      finally
      {
        try
        {
          // connection stays null when authentication or opening failed, so only an opened
          // connection is closed.
          if (connection != null)
            connection.close();
        }
        catch (SQLException e)
        {
          // closing anyway
        }
      }
    }

    /**
     * Sends the initial handshake and checks the client's answer to its seed; a client that
     * answers with another plugin is asked to switch to mysql_native_password.
     */
    private boolean authenticate() throws Exception
    {
      // The 20-byte seed goes out in two parts: 8 bytes in the fixed part and 12 after the
      // reserved bytes. scramble needs them joined in that order.
      byte[] seed8 = PacketWriter.generateSeed8();
      byte[] seed12 = PacketWriter.generateSeed12();
      byte[] seed = new byte[20];
      System.arraycopy(seed8, 0, seed, 0, 8);
      System.arraycopy(seed12, 0, seed, 8, 12);
      PacketBuilder handshake = new PacketBuilder();
      // The field order is that of the MySQL protocol 41 initial handshake, and clients read it by
      // position.
      handshake.writeByte(new TaskContext(0, charset, 0, new VariableTable()).getProtocolVersion());
      PacketWriter.writeNullTerminatedString(handshake, "5.7.0-VelviMex", charset);
      // The client id serves as the connection id.
      handshake.writeInt(id);
      handshake.writeBytes(seed8);
      handshake.writeByte(0);
      // The capabilities are split in two: the low 16 bits go here and the high 16 bits go after
      // the status flags.
      handshake.writeShort(CAPABILITIES & 0xffff);
      handshake.writeByte(UTF8_GENERAL_CI);
      handshake.writeShort(STATUS_AUTOCOMMIT);
      handshake.writeShort(CAPABILITIES >>> 16);
      // This is the length of the auth data including its closing 0 byte: 20 + 1 = 21.
      handshake.writeByte(seed.length + 1);
      // These are ten reserved zero bytes.
      handshake.writeBytes(new byte[10]);
      handshake.writeBytes(seed12);
      handshake.writeByte(0);
      PacketWriter.writeNullTerminatedString(handshake, NATIVE_PASSWORD, charset);
      // The handshake is always packet 0; readPacket then sets seq from the client's answer.
      seq = 0;
      send(PacketWriter.writePacket(handshake, (byte) seq));

      byte[] packet = readPacket();
      if (packet == null)
        return false;
      PacketReader response = new PacketReader(packet, 0, packet.length);
      // The client's 32-bit capabilities arrive as two shorts, low half first.
      int capabilities = response.readShort() | (response.readShort() << 16);
      // max packet size (4), charset (1), reserved (23)
      response.readString(28, StandardCharsets.ISO_8859_1);
      String name = PacketWriter.readNullTerminatedString(response, charset, 1);
      // The auth response has a one-byte length prefix. ISO-8859-1 maps each byte to one char, so
      // the bytes come back unchanged from the String.
      byte[] auth = response.readString(response.readByte(), StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1);
      String database = (capabilities & CONNECT_WITH_DB) != 0 ? PacketWriter.readNullTerminatedString(response, charset, 1) : "";
      // Without PLUGIN_AUTH, or when the packet ends before a plugin name, the client is taken to
      // use mysql_native_password.
      String plugin = (capabilities & PLUGIN_AUTH) != 0 && response.hasRemaining() ? PacketWriter.readNullTerminatedString(response, charset, 1) : NATIVE_PASSWORD;
      if (!NATIVE_PASSWORD.equals(plugin))
      {
        // The switch request carries the same seed, so the new answer is checked against the same
        // scramble.
        send(PacketWriter.writeAuthSwitchRequest((byte) seq, seed, NATIVE_PASSWORD));
        auth = readPacket();
        if (auth == null)
          return false;
      }
      // MessageDigest.isEqual takes the same time wherever the bytes differ.
      if (user.equals(name) && MessageDigest.isEqual(auth, scramble(password, seed)))
        return true;
      // The message follows MySQL's wording: YES when the client sent any auth bytes, NO
      // otherwise.
      send(PacketWriter.writeErrorPacket((byte) seq, new ErrorInfo(1045, "28000", "Access denied for user '" + name + "'@'localhost' (using password: " + (auth.length > 0 ? "YES" : "NO") + ")"), charset));
      return false;
    }

    /** Answers one command: COM_INIT_DB, COM_QUERY, COM_FIELD_LIST, COM_PING, COM_STMT_PREPARE and COM_STMT_CLOSE. */
    private void answer(byte[] command) throws Exception
    {
      // The command byte is skipped; the rest is the command's argument as text (a query, database
      // or table name).
      String text = new String(command, 1, command.length - 1, charset);
      try
      {
        switch (command[0])
        {
          case 0x02: // COM_INIT_DB
            connection.setCatalog(text);
            sendOk(0);
            break;
          case 0x03: // COM_QUERY
            query(text);
            break;
          case 0x04: // COM_FIELD_LIST: the columns of the table named before the 0 byte
            TaskContext columnContext = new TaskContext(seq, charset, 0, new VariableTable());
            columnContext.getSession().variables.put(SessionVariables.characterSetResults, "utf8");
            ColumnInfoQuery columns = new ColumnInfoQuery(columnContext);
            // COM_FIELD_LIST carries the table name, a 0 byte and a wildcard; only the part before
            // the 0 is used.
            columns.setTable(text.split("\0")[0]);
            columns.setConnection(settings::fetchColumns);
            send(PacketWriter.writeFieldPackets((byte) seq, (ColumnList) columns.getColumns(), false, charset, 0));
            break;
          case 0x0e: // COM_PING
            sendOk(0);
            break;
          case 0x16: // COM_STMT_PREPARE
            // the licence check raises its stored error here for every statement that isn't licensed
            try (PreparedStatement statement = connection.prepareStatement(text))
            {
              ResultSetMetaData metadata = statement.getMetaData();
              // Each parameter is described as an unnamed "?" column.
              ColumnDefinition[] parameters = new ColumnDefinition[statement.getParameterMetaData().getParameterCount()];
              for (int i = 0; i < parameters.length; i++)
                parameters[i] = new ColumnDefinition("", "?", 253, 0, 0, 0, UTF8_GENERAL_CI);
              TaskContext task = new TaskContext(seq, charset, 0, new VariableTable());
              new ByteStreamTask(task, new ColumnSetBase(id, metadata != null ? columns(metadata) : new ColumnDefinition[0], parameters)).execute();
              send(task.getOutput().toByteArray());
            }
            break;
          // The protocol expects no reply to COM_STMT_CLOSE, so sending one would put the client
          // out of step.
          case 0x19: // COM_STMT_CLOSE: no answer
            break;
          default:
            send(PacketWriter.writeErrorPacket((byte) seq, new ErrorInfo(1047, "08S01", "Unknown command"), charset));
        }
      }
      catch (Exception e)
      {
        // Any failure becomes an error packet, and the session goes on with the next command.
        sendError(e);
      }
    }

    /**
     * Runs a statement on the driver and sends its rows or its update count. A SET the driver
     * can't run (SET NAMES, SET autocommit, ... that clients send on connecting) is answered OK.
     */
    private void query(String sql) throws Exception
    {
      try (Statement statement = connection.createStatement())
      {
        boolean rows;
        try
        {
          // A failure is forgiven only for statements that start with "SET " in any case after
          // trimming; any other failure reaches answer's error packet.
          rows = statement.execute(sql);
        }
        catch (SQLException e)
        {
          if (!sql.trim().regionMatches(true, 0, "SET ", 0, 4))
            throw e;
          sendOk(0);
          return;
        }
        if (!rows)
        {
          // getUpdateCount gives -1 when there is no count; the OK then reports 0 rows.
          sendOk(Math.max(statement.getUpdateCount(), 0));
          return;
        }
        final ResultSet resultSet = statement.getResultSet();
        final ColumnDefinition[] columns = columns(resultSet.getMetaData());
        // Result packets go out in order (header, column definitions, rows, EOF), each with the
        // next sequence number.
        send(PacketWriter.writeResultSetHeader(new PacketBuilder(), (byte) seq++, columns.length, null));
        send(PacketWriter.writeFieldPackets((byte) seq, new ColumnList(columns), false, charset, 0));
        // seq skips one number per column definition plus one more. For a COM_QUERY sent as packet
        // 0 with 3 columns, the header is 1, the definitions start at 2 and the rows start at 6.
        seq += columns.length + 1;
        ResultRows row = new ResultRows()
        {
          public boolean isBinary()
          {
            return false;
          }

          public int getColumnCount()
          {
            return columns.length;
          }

          public ColumnDefinition getColumn(int index)
          {
            return columns[index];
          }

          public Object getObject(int index) throws Exception
          {
            // JDBC counts columns from 1.
            return resultSet.getObject(index + 1);
          }

          /** The text MySQL sends: a boolean (TINY) as 1 or 0, a DATETIME without a zero fraction. */
          public String getString(int fetchSize, int index) throws Exception
          {
            Object value = resultSet.getObject(index + 1);
            if (value instanceof Boolean)
              return (Boolean) value ? "1" : "0";
            if (value instanceof java.sql.Timestamp && ((java.sql.Timestamp) value).getNanos() == 0)
              return value.toString().substring(0, value.toString().length() - 2);
            return resultSet.getString(index + 1);
          }
        };
        while (resultSet.next())
        {
          PacketBuilder builder = new PacketBuilder();
          PacketWriter.writeResultSetRows(builder, row, 0, charset);
          send(PacketWriter.writePacket(builder, (byte) seq++));
        }
        // The EOF closes the rows and reports the autocommit status flag.
        send(PacketWriter.writeEofPacket(new PacketBuilder(), (byte) seq, 0, STATUS_AUTOCOMMIT, false));
      }
    }

    /** The column definitions of a result, as ColumnDefinitionFactory builds them from column metadata. */
    private ColumnDefinition[] columns(ResultSetMetaData metadata) throws Exception
    {
      ColumnDefinition[] columns = new ColumnDefinition[metadata.getColumnCount()];
      for (int i = 0; i < columns.length; i++)
      {
        ValueMap column = new CaseInsensitiveStore();
        column.put("TableName", metadata.getTableName(i + 1));
        column.put("ColumnName", metadata.getColumnLabel(i + 1));
        // The type and size go in as text; ColumnDefinitionFactory reads them from this map.
        column.put("DataType", metadata.getColumnType(i + 1) + "");
        column.put("ColumnSize", metadata.getPrecision(i + 1) + "");
        // columnNullableUnknown counts as nullable; only columnNoNulls gives false.
        column.put("IsNullable", (metadata.isNullable(i + 1) != ResultSetMetaData.columnNoNulls) + "");
        column.put("IsKey", "false");
        columns[i] = ColumnDefinitionFactory.create(column, 0, Encodings.forName("utf8").getMaxBytesPerChar());
      }
      return columns;
    }

    private void sendOk(int affectedRows) throws IOException
    {
      // Every reply uses seq as readPacket set it, one past the command's number.
      send(PacketWriter.writeOkPacket((byte) seq, affectedRows, 0, 0, "", false, charset));
    }

    /** The driver's error as an error packet: its code (else 1105, unknown error), state and message. */
    private void sendError(Exception e) throws IOException
    {
      // A vendor code of 0 or less, or an exception that isn't an SQLException, becomes 1105; a
      // missing SQLState becomes HY000.
      int code = e instanceof SQLException && ((SQLException) e).getErrorCode() > 0 ? ((SQLException) e).getErrorCode() : 1105;
      String state = e instanceof SQLException && ((SQLException) e).getSQLState() != null ? ((SQLException) e).getSQLState() : "HY000";
      send(PacketWriter.writeErrorPacket((byte) seq, new ErrorInfo(code, state, ExceptionUtil.getMessage(e)), charset));
    }

    private void send(byte[] packets) throws IOException
    {
      out.write(packets);
      // Each reply is flushed at once, so the client never waits on buffered bytes.
      out.flush();
    }

    /**
     * The payload of the client's next packet; null when the client has closed the connection.
     * The answer's sequence number follows the packet's.
     */
    private byte[] readPacket() throws IOException
    {
      byte[] header = new byte[4];
      try
      {
        in.readFully(header);
      }
      catch (EOFException e)
      {
        // EOF before a header means the client has closed. EOF inside the payload throws, which
        // ends the session.
        return null;
      }
      // The first 3 header bytes are the payload length, low byte first; the fourth is the
      // sequence number. E.g. 05 00 00 00 is a 5-byte payload, packet 0.
      byte[] payload = new byte[(header[0] & 0xff) | ((header[1] & 0xff) << 8) | ((header[2] & 0xff) << 16)];
      in.readFully(payload);
      // The reply takes the next number and wraps after 255: 0xff, read as -1, gives 0.
      seq = (header[3] + 1) & 0xff;
      return payload;
    }
  }
}
