package VelviMex;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * The server-side state of one MySQL client connection that packet tasks work on: the sequence
 * number of the packet being answered, the connection charset, the output the packets are
 * written to, and the global and session system variables.
 */
class TaskContext
{
  /** The variables of one session. */
  static class Session
  {
    public final VariableTable variables = new VariableTable();
  }

  /** The global variables and those of the connection's session. */
  static class Variables
  {
    public final VariableTable global;
    public final VariableTable session;

    Variables(VariableTable global, VariableTable session)
    {
      this.global = global;
      this.session = session;
    }
  }

  /** The MySQL protocol version the server speaks. */
  private static final int PROTOCOL_VERSION = 10;

  /**
   * One buffer for the whole connection; getOutput returns this same stream each time.
   */
  private final ByteArrayOutputStream output = new ByteArrayOutputStream();
  private final Session session = new Session();
  private final Variables variables;
  private final Charset charset;
  private final int columnOptions;
  private int sequence;

  /**
   * @param sequence sequence number of the first answer packet
   * @param charset charset of the connection
   * @param columnOptions options for column definitions built for this connection
   * @param global the server's global variables
   */
  public TaskContext(int sequence, Charset charset, int columnOptions, VariableTable global)
  {
    this.sequence = sequence;
    this.charset = charset;
    this.columnOptions = columnOptions;
    // The session view is the same table as session.variables, so a write through either is seen
    // by both.
    this.variables = new Variables(global, session.variables);
  }

  /** The sequence number of the next packet. */
  public byte getChannel()
  {
    // Only the low eight bits go on the wire, in the one-byte sequence field.
    return (byte) sequence;
  }

  /** Moves on to the next sequence number, as the next chunk of a split packet takes, and returns it. */
  public int getPacketType()
  {
    // Wraps as the one-byte field does: 255 becomes 0.
    sequence = (sequence + 1) & 0xff;
    return sequence;
  }

  public Charset getCharset()
  {
    return charset;
  }

  public int getProtocolVersion()
  {
    return PROTOCOL_VERSION;
  }

  /** The bytes written for the client and not yet sent. */
  public ByteArrayOutputStream getOutput()
  {
    return output;
  }

  public int getColumnOptions()
  {
    return columnOptions;
  }

  public Session getSession()
  {
    return session;
  }

  public Variables getVariables()
  {
    return variables;
  }
}
