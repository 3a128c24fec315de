package VelviMex;

import java.util.Hashtable;

/**
 * Channel request format strings keyed by request type and field name,
 * with helpers for encoding strings and creating packets.
 */
class ChannelRequestFormats
  extends ChannelRequestBase
{
  private static Hashtable formats = new Hashtable();

  /**
   * Keys take the form "request:field". Each entry repeats the previous field's list for the same
   * request and appends one item, so a field's list ends with its own item. Example:
   * pty-req:terminalheightrows is "%s,i,i", one item longer than terminalwidthcharacters.
   */
  static 
  {
    MapUtil.put(formats, "pty-req:terminaltype", "%s");
    MapUtil.put(formats, "pty-req:terminalwidthcharacters", "%s,i");
    MapUtil.put(formats, "pty-req:terminalheightrows", "%s,i,i");
    MapUtil.put(formats, "pty-req:terminalwidthpixels", "%s,i,i,i");
    MapUtil.put(formats, "pty-req:terminalheightpixels", "%s,i,i,i,i");
    MapUtil.put(formats, "pty-req:terminalmodes", "%s,i,i,i,i,s");
    MapUtil.put(formats, "x11-req:singleconnection", "%f");
    MapUtil.put(formats, "x11-req:x11authprotocol", "%f,s");
    MapUtil.put(formats, "x11-req:x11authcookie", "%f,s,s");
    MapUtil.put(formats, "x11-req:x11screennumber", "%f,s,s,i");
    MapUtil.put(formats, "env:variablename", "%s");
    MapUtil.put(formats, "env:variablevalue", "%s,s");
    MapUtil.put(formats, "exec:command", "%s");
    MapUtil.put(formats, "exit-status:status", "%i");
    MapUtil.put(formats, "exit-signal:signalName", "%s");
    MapUtil.put(formats, "exit-signal:coreDumped", "%s,f");
    MapUtil.put(formats, "exit-signal:errorMessage", "%s,f,s");
    MapUtil.put(formats, "exit-signal:language", "%s,f,s,s");
    MapUtil.put(formats, "subsystem:subsystem", "%s");
    MapUtil.put(formats, "xon-xoff:clientcando", "%f");
    MapUtil.put(formats, "signal:signalname", "%s");
  }

  /**
   * Decodes a string using scheme 8.
   *
   * @param data byte[]
   * @return String
   */
  public static String decodeString(byte[] data)
  {
    // Must use the same scheme number as encodeString, or round trips fail.
    return ByteUtils.toStr(ByteUtils.decodeBytes(8, data));
  }

  /**
   * Encodes a string using scheme 8.
   *
   * @param data String
   * @return byte[]
   */
  public static byte[] encodeString(String data)
  {
    return ByteUtils.encodeBytes(8, ByteUtils.toBytes(data));
  }

  /**
   * Creates a new outgoing packet.
   *
   * @param requestType byte
   *
   * @return SshPacket
   */
  public static SshPacket createPacket(byte requestType)
  {
    SshPacket packet = new SshPacket();

    // The request type byte always follows a zero int and a zero short. That order fixes where the
    // type sits in every packet.
    packet.writeInt(0);

    // Initialize elements.
    packet.writeShort(0);
    packet.writeByte(requestType);

    return packet;
  }
}
