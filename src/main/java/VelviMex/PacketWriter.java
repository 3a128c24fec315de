package VelviMex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * PacketWriter utilities to send MySQL protocol message.
 *
 */
class PacketWriter {

  /**
   * Maximum packet size, 2<sup>22</sup> bytes.
   */
  public static int MAX_PACKET_SIZE = 0x400000;

  /**
   * Builds an auth switch request: 0xfe marker, null-terminated plugin name, the seed bytes, then
   * one 0x00 after the seed. Any failure is rethrown as a single error.
   */
  public static byte[] writeAuthSwitchRequest(byte seq, byte[] seedBytes, String plugin) throws Exception {

    PacketBuilder builder = new PacketBuilder();
    try {
      builder.writeByte(0xfe);
      writeNullTerminatedString(builder, plugin, Encodings.DEFAULT);
      builder.write(seedBytes, 0, seedBytes.length);
      builder.writeByte(0x00);
      return writePacket(builder, seq);
    } catch (Exception e) {
      throw ExceptionFactory.create(new ErrorMessage(Messages.get("Error creating auth switch request packet.")));
    }
  }

  /**
   * This method sends an OK packet (good query or end of transfer).
   *
   * @param seq sequence
   * @param affectedRows update rows number
   * @param lastInsertId last insert id if insertion has been done
   * @param warnings warnings number
   * @param infoMessage information message
   * @param eofDeprecated client is deprecating EOF
   * @param charset charset
   * @return packet encoded
   */
  public static byte[] writeOkPacket(
      byte seq,
      final int affectedRows,
      final int lastInsertId,
      final int warnings,
      final String infoMessage,
      boolean eofDeprecated,
      final Charset charset) {

    PacketBuilder builder = new PacketBuilder();
    try {
      // OK_Packet: header = 0
      writeLengthEncodedInteger(builder, 0);
      writeLengthEncodedInteger(builder, affectedRows);
      writeLengthEncodedInteger(builder, lastInsertId);
      // Status flag 2 is always set; bit 8 is added only when the client deprecates EOF.
      int serverStatusFlags = 2;
      if (eofDeprecated) {
        serverStatusFlags |= 8;
      }
      builder.writeShort(serverStatusFlags);
      builder.writeShort(warnings);

      // A null message is replaced by a summary, e.g. affectedRows 3 and warnings 0 give "Records:
      // 3 Warnings: 0".
      String info = infoMessage != null ? infoMessage : String.format("Records: %d Warnings: %d", affectedRows, warnings);
      writeLengthEncodedString(builder, info, charset);
      return writePacket(builder, seq);
    } catch (Exception e) {
      // if exception occur, send a minimal OK packet
      return new byte[]{7, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0};
    }
  }

  /**
   * This method sends an Error packet.
   *
   * @param seq packet sequence
   * @param errInfo state code
   * @param charset charset
   * @return packet encoded
   */

  public static byte[] writeErrorPacket(byte seq, ErrorInfo errInfo, final Charset charset) {
    PacketBuilder builder = new PacketBuilder();
    try {
      // Error_Packet: header = ff
      builder.writeByte(0xff);
      builder.writeShort(errInfo.getErrorCode());
      // Byte 35 is '#', written before the SQL state; the message follows with no length prefix or
      // terminator, since the packet length bounds it.
      builder.writeByte(35);
      builder.writeString(errInfo.getSqlState(), charset);
      builder.writeString(errInfo.getMessage(), charset);
      return writePacket(builder, seq);
    } catch (Exception e) {
      // if exception occur, send a minimalist error
      return new byte[]{10, 0, 0, 1, -1, 23, 4, 35, 48, 56, 83, 48, 49, 0};
    }
  }

  /**
   * This method sends an EOF packet (end of transfer).
   *
   * @param builder buffer
   * @param seq packet sequence
   * @param warnings warnings number
   * @param serverStatus server status
   * @param eofDeprecated client is deprecating EOF
   * @return packet encoded
   */

  public static byte[] writeEofPacket(PacketBuilder builder, byte seq, final int warnings, int serverStatus, boolean eofDeprecated) throws ProtocolException {
    // Writes into the caller's builder, so the caller must pass an empty or reset buffer or
    // earlier bytes end up in this packet.
    try {
      // EOF_Packet: header = fe
      builder.writeByte(0xfe);
      builder.writeShort(warnings);
      if (eofDeprecated) {
        serverStatus |= 8;
      }
      builder.writeShort(serverStatus);
      return writePacket(builder, seq);
    } catch (Exception exception) {
      throw ExceptionFactory.wrapWith(exception, new ErrorMessage(Messages.get("Error creating EOF packet.")));
    }
  }

  /**
   * Write a Result-Set rows into output stream like TEXT format.
   *
   * @param writer output stream
   * @param resultRows result-set to write
   * @param fetchSize fetch size
   * @param charset charset
   * @throws Exception if connection error occur
   */
  public static void writeResultSetRows(PacketOutput writer, ResultRows resultRows, int fetchSize, Charset charset)
      throws Exception {
    writeResultSetRowsWithCallback(writer, resultRows, fetchSize, charset, null);
  }

  /**
   * A row is written in binary form when the source reports it as binary, else as text. The binary form is a 0x00 header,
   * a null bitmap and the values. The text form is one length-encoded string per column, with 0xfb
   * for NULL.
   */
  public static void writeResultSetRowsWithCallback(PacketOutput writer, ResultRows resultRows, int fetchSize, Charset charset, ChunkedStringWriter chunkedStringWriter)
      throws Exception {
    boolean isBinary = resultRows.isBinary();
    int nullMaskOffset = 2;
    int nbColumns = resultRows.getColumnCount();
    // The null bitmap reserves the first two bit positions, so column i uses bit i + 2. For
    // example, 7 columns need (7 + 7 + 2) / 8 = 2 bytes.
    int nullCount = (nbColumns + 7 + nullMaskOffset) / 8;

    Object tempBytes = null;
    if (isBinary) {
      byte[] nullBitsBuffer = new byte[nullCount];
      writer.writeByte(0x00);
      for (int i = 0; i < nbColumns; i++) {
        if (resultRows.getObject(i) == null) {
          int bitPointer = (i + nullMaskOffset);
          nullBitsBuffer[bitPointer / 8] |= (1 << (bitPointer % 8));
        }
      }
      writer.writeBytes(nullBitsBuffer);
    }
    for (int i = 0; i < nbColumns; i++) {
      ColumnDefinition columnDefinition = resultRows.getColumn(i);

      if (isBinary) {
        BinaryValueWriter.writeValue(columnDefinition.getType(), writer, charset, i, resultRows);
      } else {
        // Only with fetch size -1 and type 252 is the raw byte array sent. Every other case goes
        // through the string form.
        if (fetchSize != -1 || columnDefinition.getType() != 252) {

          // send the text representation, or NULL
          String valueStr = null;
          try {
            valueStr = resultRows.getString(fetchSize, i);
          } finally {
            // The finally block runs even if getString throws, so a NULL marker is written before
            // the exception propagates.
            if (valueStr == null) {
              writeNullValue(writer);
            } else if (chunkedStringWriter != null) {
              chunkedStringWriter.writeString(writer, valueStr);
            } else {
              writeLengthEncodedString(writer, valueStr, charset);
            }
          }
        } else {
          // fetch size -1 and blob column: send the raw bytes
          tempBytes = resultRows.getObject(i);
          if (tempBytes != null) {
            writeLengthEncodedInteger(writer, ((byte[]) tempBytes).length);
            writer.writeBytes((byte[]) tempBytes);
          } else {
            writeNullValue(writer);
          }
        }
      }
    }
  }

  /**
   * Write result-set header:<br>
   * <ul>
   * <li>add column number</li>
   * <li>add extra long if needed (fetch size)</li>
   * </ul>
   *
   * @param builder temp buffer
   * @param seq current sequence
   * @param columnCount column number
   * @param extra extra long value if needed
   * @return packet encoded
   * @throws ProtocolException if the packet cannot be written
   */
  public static byte[] writeResultSetHeader(PacketBuilder builder, byte seq, int columnCount, int[] extra)
      throws ProtocolException {
    try {
      writeLengthEncodedInteger(builder, columnCount);
      // The extra value is written only when the array has exactly one element. Null or other
      // lengths write the column count alone.
      if (extra != null && extra.length == 1) {
        writeLengthEncodedInteger(builder, extra[0]);
      }
      return writePacket(builder, seq);
    } catch (Exception exception) {
      throw ExceptionFactory.wrapWith(exception, new ErrorMessage(Messages.get("Error creating result set header packet.")));
    }
  }

  /**
   * Write result-set fields.
   *
   * @param seq current sequence
   * @param columns column information objects
   * @param eofDeprecated client is deprecating EOF
   * @param charset charset
   * @param maxAllowedPacket max allowed packet size
   * @return packets encoded
   * @throws ProtocolException if the packets cannot be written
   */
  public static byte[] writeFieldPackets(byte seq, ColumnList columns, boolean eofDeprecated, final Charset charset,
      int maxAllowedPacket) throws ProtocolException {
    PacketBuilder builder = new PacketBuilder();
    try {
      PacketBuilder columnDefBuffer = new PacketBuilder();

      // Each column definition takes the next sequence number. The closing EOF packet takes the
      // one after the last column.
      for (int i = 0; i < columns.size(); i++) {
        ColumnDefinition column = columns.get(i);
        builder.writeBytes(writeFieldPacket(columnDefBuffer, seq, column, null, true, charset));
        seq++;
        // The shared buffer must be reset before reuse, or the next packet would carry the
        // previous column's bytes.
        columnDefBuffer.reset();

      }

      // end with an EOF packet
      builder.writeBytes(writeEofPacket(columnDefBuffer, seq, 0, 0, eofDeprecated));
      return builder.toByteArray();
    } catch (Exception exception) {
      throw ExceptionFactory.wrapWith(exception, new ErrorMessage(Messages.get("Error creating field packet.")));
    }
  }

  /**
   * Write result-set field.
   *
   * @param builder buffer
   * @param seq packet sequence
   * @param column column information
   * @param schema schema name
   * @param defaultsValues write default values (if prepared)
   * @param charset charset
   * @return packet encoded
   * @throws ProtocolException if the packet cannot be written
   */

  public static byte[] writeFieldPacket(PacketBuilder builder, byte seq, ColumnDefinition column, String schema,
      boolean defaultsValues, Charset charset) throws ProtocolException {
    try {
      String schemaName = schema;
      writeLengthEncodedString(builder, "def", charset);
      writeLengthEncodedString(builder, schemaName != null ? schemaName : "", charset);
      writeLengthEncodedString(builder, column.getTable() != null ? column.getTable() : "", charset);
      writeLengthEncodedString(builder, column.getOrgTable() != null ? column.getOrgTable() : "", charset);
      writeLengthEncodedString(builder, column.getName() != null ? column.getName() : "", charset);
      writeLengthEncodedString(builder, column.getOrgName() != null ? column.getOrgName() : "", charset);

      // 0x0c is the length of the fixed-size fields that follow.
      builder.writeByte(0x0c);

      builder.writeShort(column.getCharsetNumber());
      builder.writeInt(column.getLength());
      int type = column.getType();
      // Type 16 is reported to the client as type 3.
      if (type == 16) {
        type = 3;
      }
      builder.writeByte(type);
      builder.writeShort(column.getFlags());
      // With defaults, a one-byte length 1 and the character '0' follow the fixed fields. Without
      // defaults, nothing follows them.
      if (defaultsValues) {
        builder.writeByte(column.getDecimals());
        builder.writeShort(0);

        builder.writeByte(1);
        builder.writeByte('0');
      } else {
        builder.writeByte(column.getDecimals());
        builder.writeShort(0);
      }

      return writePacket(builder, seq);
    } catch (Exception exception) {
      throw ExceptionFactory.wrapWith(exception, new ErrorMessage(Messages.get("Error creating field packet.")));
    }
  }

  /**
   * Write prepare packet responses (packet header, fields datas, EOF).
   *
   * @param seq packet sequence
   * @param columnSet all columns information
   * @param eofDeprecated client does no longer expect EOF
   * @param charset charset
   * @param maxAllowedPacket max_allowed_packet value
   * @return packets encoded
   * @throws ProtocolException if the packets cannot be written
   */
  public static byte[] writePrepareStatementPackets(byte seq, ColumnSetBase columnSet, boolean eofDeprecated,
      final Charset charset, int maxAllowedPacket) throws ProtocolException {
    PacketBuilder builder = new PacketBuilder();
    PacketBuilder columnDefBuffer = new PacketBuilder();
    try {

      // Statement prepare OK header :
      // flag(1) Statement handler id(4) nb columns(2) nb parameters(2) 00 warning count(2)
      columnDefBuffer.writeByte(0); // flag
      // The ordinal is sent as the 4-byte statement id.
      columnDefBuffer.writeInt(columnSet.getOrdinal());
      columnDefBuffer.writeShort(columnSet.getOutputCount());
      columnDefBuffer.writeShort(columnSet.getInputCount());
      columnDefBuffer.writeByte(0x00);
      columnDefBuffer.writeShort(0);

      builder.writeBytes(writePacket(columnDefBuffer, seq));
      // Sequence numbers run on across all packets of the response: header, parameter definitions
      // with their EOF, then column definitions with their EOF.
      seq++;
      columnDefBuffer.reset();
    } catch (Exception exception) {
      throw ExceptionFactory.wrap(exception);
    }
    try {
      // parameter definition packets
      if (columnSet.getInputCount() > 0) {
        for (int i = 0; i < columnSet.getInputCount(); i++) {
          ColumnDefinition column = columnSet.getInput(i);
          builder.writeBytes(writeFieldPacket(columnDefBuffer, seq, column, "", false, charset));
          seq++;
          columnDefBuffer.reset();
        }
        // end with an EOF packet
        builder.writeBytes(writeEofPacket(columnDefBuffer, seq, 0, 0, eofDeprecated));
        seq++;
        columnDefBuffer.reset();
      }

      if (columnSet.getOutputCount() > 0) {
        for (int i = 0; i < columnSet.getOutputCount(); i++) {
          ColumnDefinition column = columnSet.getOutput(i);
          builder.writeBytes(writeFieldPacket(columnDefBuffer, seq, column, "", false, charset));
          seq++;
          columnDefBuffer.reset();
        }
        // end with an EOF packet
        builder.writeBytes(writeEofPacket(columnDefBuffer, seq, 0, 0, eofDeprecated));
      }

      return builder.toByteArray();
    } catch (Exception exception) {
      throw ExceptionFactory.wrap(exception);
    }
  }

  /**
   * Prepare packet with header and all fields.
   *
   * @param writer current buffer
   * @param seq initial sequence
   * @return packet encoded
   * @throws ProtocolException if the packet cannot be written
   */
  public static byte[] writePacket(PacketOutput writer, byte seq) throws ProtocolException {
    // Prefixes the payload with a 4-byte header: a 3-byte little-endian length, then the sequence
    // byte. For example, a 300-byte payload gives header 0x2c 0x01 0x00 seq. Lengths of 2^24 or
    // more lose their high bits.
    try {
      // create header
      byte[] data = writer.toByteArray();
      int dataLength = data.length;
      byte[] header = new byte[4];

      // create header buffer
      header[0] = (byte) (0xff & dataLength);
      header[1] = (byte) (0xff & (dataLength >>> 8));
      header[2] = (byte) (0xff & (dataLength >>> 16));
      header[3] = seq;
      // return all
      final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      try {
        outputStream.write(header);
        outputStream.write(data);
      } catch (IOException ioException) {
        // never occur
      }
      return outputStream.toByteArray();
    } catch (Exception exception) {
      throw ExceptionFactory.wrapWith(exception, new ErrorMessage("Cannot write bytes to the stream."));
    }
  }

  /**
   * Read a string encoded "Length Encoded String".
   *
   * @param buf current buffer
   * @param charset charset
   * @return string value
   * @throws Exception if connection error occur
   */
  public static String readLengthEncodedString(PacketReader buf, Charset charset) throws Exception {
    // The cast truncates 8-byte lengths above the int range. A negative result returns null
    // instead of reading.
    int length = (int) readLengthEncodedInteger(buf);
    if (length >= 0) {
      return buf.readString(length, charset);
    }
    return null;
  }

  /**
   * Read an Length-encoded binary encoded number from byte buffer.
   * Length encoding allows the integer to be represented on 1,3,4, or 9 bytes.
   *
   * @param buf current buffer
   * @return number
   */
  public static long readLengthEncodedInteger(final PacketReader buf) throws IOException {
    int type = buf.readByte();

    // A first byte below 251 is returned as the value itself, and the NULL marker 251 comes
    // back as -1. A first byte of 255 yields 0.
    if (type < 251) {
      return type;
    }

    if (type == 251) {
      return -1L;
    }

    if (type == 252) {
      return buf.readShort();
    }

    if (type == 253) {
      return buf.readMedium();
    }

    if (type == 254) {
      return buf.readLong();
    }

    return 0L;
  }

  /**
   * Read <code>null</code>-terminated string from the given buffer and converts it into a Java String
   * value using the specified character encoding.
   * A 0x00 byte ends the string only when it is followed by <code>suitePacketLength - 1</code> further 0x00 bytes.
   *
   * @param buf buffer
   * @param charset charset
   * @param suitePacketLength number of 0x00 bytes that terminate the string
   * @return String value
   */
  public static String readNullTerminatedString(PacketReader buf, final Charset charset, final int suitePacketLength)
      throws IOException {
    // If the end of the buffer is reached, the string read so far is returned.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // With suitePacketLength of 1 or less, any single 0x00 ends the string. Otherwise the run of
    // zeros is checked. A run broken by a non-zero byte keeps the first zero and the breaking
    // byte, but drops the zeros read in between.
    int c;
    while (buf.hasRemaining()) {
      c = buf.readByte();
      if (c == 0) {
        boolean isEnd = true;
        for (int i = 1; i < suitePacketLength; i++) {
          if ((c = buf.readByte()) != 0) {
            isEnd = false;
            baos.write(0);
            break;
          }
        }
        if (isEnd) {
          break;
        }
      }
      baos.write(c);
    }
    final byte[] data = baos.toByteArray();
    return PacketReader.decode(data, 0, data.length, charset);
  }

  /**
   * Sends a string encoded "Length Encoded String".
   *
   * @param writer current writer
   * @param mess string to write
   * @throws ProtocolException if connection error occur
   */
  public static void writeLengthEncodedString(PacketOutput writer, String mess, final Charset charset) throws ProtocolException {
    try {
      // A null string is written as the 0xfb NULL marker, not as a zero length.
      if (mess != null) {
        byte[] data = PacketOutput.encode(mess, charset);
        if (data == null) {
          throw ExceptionFactory.create(new ErrorMessage("Cannot write bytes to the stream."));
        }
        writeLengthEncodedInteger(writer, data.length);
        writer.writeBytes(data);
      } else {
        writeNullValue(writer);
      }
    } catch (IOException exception) {
      throw ExceptionFactory.wrap(exception);
    }
  }

  /**
   * Sends a <code>long</code> encoded on Length Encoded Binary.
   *
   * @param writer current writer
   * @param length long to write
   */
  public static void writeLengthEncodedInteger(PacketOutput writer, long length) throws IOException {
    // Bounds are exclusive. For example, 251 needs 0xfc plus 2 bytes, and 65535 needs 0xfd plus 3
    // bytes. Values of 16777215 and up, or negative values, take 0xfe plus 8 bytes.
    if (length < 251) {
      writer.writeByte((int) length);
      return;
    }
    if (length < 65535L) {
      writer.writeByte(0xfc);
      writer.writeShort((int) length);
      return;
    }
    if (length < 16777215L) {
      writer.writeByte(0xfd);
      writer.writeMedium((int) length);
      return;
    }
    writer.writeByte(0xfe);
    writer.writeLong(length);
  }

  /**
   * Send a NULL value to the stream.
   *
   * @param writer current writer
   */
  private static void writeNullValue(PacketOutput writer) throws IOException {
    writer.writeByte(0xfb);
  }

  /**
   * Send a null terminated string to the stream.
   *
   * @param writer current writer
   * @param s string
   */
  public static void writeNullTerminatedString(PacketOutput writer, String s, final Charset charset)
      throws Exception {
    // Appending char 0 before encoding puts the terminator in the chosen charset.
    writer.writeString(s + ((char) 0), charset);
  }

  /**
   * Generate a new seed (8 bytes).
   *
   * @return seed bytes
   */
  public static byte[] generateSeed8() {
    return randomBytes(8);
  }

  /**
   * Generate a new seed (12 bytes).
   *
   * @return seed bytes
   */
  public static byte[] generateSeed12() {
    return randomBytes(12);
  }

  /**
   * Is caching_sha2_password plugin has been used.
   *
   * @param plugin plugin name
   * @return is plugin is caching_sha2_password
   */
  public static boolean isCachingSha2Password(String plugin) {

    return "caching_sha2_password".equalsIgnoreCase(plugin);
  }

  /**
   * Each byte is masked to 7 bits, and a zero becomes 1, so the seed never contains a 0x00 byte.
   */
  private static byte[] randomBytes(int length) {
    byte[] randomBuf = ConnectionUtil.nextBytes(length);
    for (int i = 0; i < randomBuf.length; i++) {
      // keep only byte values 1 to 127
      byte val = (byte) (randomBuf[i] & 0x7f);
      randomBuf[i] = val == 0 ? (byte) 1 : val;
    }
    return randomBuf;
  }

  /**
   * ChunkedStringWriter permit writing String to socket by chunk (memory optimisation).
   */
  public static class ChunkedStringWriter implements ChunkSink {

    /**
     * Encoded bytes arrive through append, which accumulates them in buffer. length counts the
     * valid bytes and is reset after each string.
     */
    private StringEncoder encoder;
    private byte[] buffer;
    private int length;

    /**
     * Constructor.
     *
     * @param charset charset
     */
    public ChunkedStringWriter(Charset charset) {
      encoder = new StringEncoder(4096, charset, this);
      buffer = null;
    }

    /**
     * Send String to socket.
     *
     * @param writer socket
     * @param value value
     * @throws ProtocolException if socket error occur
     */
    public void writeString(final PacketOutput writer, final String value) throws ProtocolException {
      try {
        if (value == null) {
          writeNullValue(writer);
          return;
        }
        // The empty string is written as a zero length without touching the encoder.
        if (value.length() == 0) {
          writeLengthEncodedInteger(writer, 0);
          return;
        }
        encoder.write(value);
        encoder.flush();
        // The length is known only after flush, so the whole encoded value is buffered before its
        // prefix is written.
        writeLengthEncodedInteger(writer, length);
        writer.write(buffer, 0, length);

        reset();
      } catch (Exception e) {
        throw ExceptionFactory.wrap(e);
      }
    }

    private void reset() throws Exception {
      length = 0;
    }

    @Override
    public void append(byte[] bytes, int start, int len) throws Exception {
      // The buffer only grows, and to the exact size needed. It is kept between strings, so later
      // strings reuse its capacity.
      if (buffer == null) {
        buffer = new byte[len];
        length = 0;
      } else if (buffer.length < (length + len)) {
        byte[] tmpBuffer = new byte[length + len];
        System.arraycopy(buffer, 0, tmpBuffer, 0, length);
        buffer = tmpBuffer;
      }
      System.arraycopy(bytes, start, buffer, length, len);
      length += len;
    }
  }
}
