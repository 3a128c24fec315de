/*
 * Checks that PacketWriter and its tasks produce MySQL protocol packets, by reading the output
 * back field by field. Every packet has a 4-byte header followed by a payload. The packet helper
 * checks the sequence byte and moves a shared position along, so each test can walk a whole
 * response in order and confirm no bytes are left over. Other tests cover length-encoded integers
 * and strings, binary rows, chunking at the 16 MB packet limit, system variables and SHOW COLUMNS
 * metadata.
 */
package VelviMex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Types;

import org.junit.Test;

/**
 * MySQL protocol packets written by PacketWriter and its tasks, read back field by field as the
 * wire format lays them out: 3-byte little-endian length, sequence byte, payload.
 */
public class MySqlPacketTest {
  private static final Charset UTF8 = StandardCharsets.UTF_8;

  /** Reads one packet at the reader's position: checks the sequence, returns the payload reader. */
  private static PacketReader packet(byte[] data, int[] pos, int seq) throws Exception {
    // The int array holds the position so the caller's copy advances from packet to packet.
    PacketReader header = new PacketReader(data, pos[0], 4);
    int length = header.readMedium();
    assertEquals("sequence", seq, header.readByte());
    PacketReader payload = new PacketReader(data, pos[0] + 4, length);
    pos[0] += 4 + length;
    return payload;
  }

  private static void assertField(PacketReader p, String table, String name, int type, int length, int flags)
      throws Exception {
    assertField(p, table, name, type, length, flags, false);
  }

  /** A column definition packet; with defaults it ends in a default value "0". */
  private static void assertField(PacketReader p, String table, String name, int type, int length, int flags,
      boolean defaults) throws Exception {
    // Protocol 41 column definition: catalog "def", empty schema, table and original table, name
    // and original name, then a fixed block whose length is 0x0c.
    assertEquals("def", PacketWriter.readLengthEncodedString(p, UTF8));
    assertEquals("", PacketWriter.readLengthEncodedString(p, UTF8));
    assertEquals(table, PacketWriter.readLengthEncodedString(p, UTF8));
    assertEquals(table, PacketWriter.readLengthEncodedString(p, UTF8));
    assertEquals(name, PacketWriter.readLengthEncodedString(p, UTF8));
    assertEquals(name, PacketWriter.readLengthEncodedString(p, UTF8));
    assertEquals(0x0c, p.readByte());
    // Charset 33 is the number every column checked here must carry.
    assertEquals(33, p.readShort());
    // The column length is 4 bytes little-endian, read as two shorts.
    assertEquals(length, p.readShort() | (p.readShort() << 16));
    assertEquals(type, p.readByte());
    assertEquals(flags, p.readShort());
    // Decimals, then two filler bytes, all zero.
    assertEquals(0, p.readByte());
    assertEquals(0, p.readShort());
    if (defaults) {
      assertEquals("0", PacketWriter.readLengthEncodedString(p, UTF8));
    }
    assertFalse(p.hasRemaining());
  }

  private static void assertEof(PacketReader p) throws Exception {
    // An EOF packet: marker 0xfe, then the warning count and status flags, both 0.
    assertEquals(0xfe, p.readByte());
    assertEquals(0, p.readShort());
    assertEquals(0, p.readShort());
  }

  @Test
  public void tasksWriteErrorAndPrepareResponses() throws Exception {
    // The packets written with this context begin at sequence 1.
    TaskContext context = new TaskContext(1, UTF8, 0, new VariableTable());
    new ByteSourceWriter(context, new ErrorInfo(1047, "08S01", "Unknown command")).run();
    byte[] out = context.getOutput().toByteArray();
    int[] pos = {0};
    PacketReader err = packet(out, pos, 1);
    // Error packet: marker 0xff, 2-byte error code, then "#" and the 5-character SQL state before
    // the message: 1 + 5 + 15 = 21 characters.
    assertEquals(0xff, err.readByte());
    assertEquals(1047, err.readShort());
    assertEquals("#08S01Unknown command", err.readString(21, UTF8));
    assertEquals(out.length, pos[0]);

    // Arguments run table, name, type, length, flags, then two numbers whose last is the charset,
    // as the field assertions below show.
    ColumnDefinition id = new ColumnDefinition("Orders", "Id", 8, 20, 3, 0, 33);
    ColumnDefinition flag = new ColumnDefinition("Orders", "Test", 16, 1, 0, 0, 33);
    ColumnDefinition param = new ColumnDefinition("", "?", 253, 1024, 0, 0, 33);
    TaskContext prepare = new TaskContext(1, UTF8, 0, new VariableTable());
    new ByteStreamTask(prepare, new ColumnSetBase(7, new ColumnDefinition[] {id, flag},
        new ColumnDefinition[] {param})).execute();
    out = prepare.getOutput().toByteArray();
    pos[0] = 0;
    PacketReader ok = packet(out, pos, 1);
    // COM_STMT_PREPARE OK: status 0, statement id 7 as 4 bytes, 2 columns, 1 parameter, a filler
    // byte and 0 warnings.
    assertEquals(0, ok.readByte());
    assertEquals(7, ok.readShort() | (ok.readShort() << 16));
    assertEquals(2, ok.readShort());
    assertEquals(1, ok.readShort());
    assertEquals(0, ok.readByte());
    assertEquals(0, ok.readShort());
    // sequence numbers run on: parameters and their EOF, then columns and theirs
    assertField(packet(out, pos, 2), "", "?", 253, 1024, 0);
    assertEof(packet(out, pos, 3));
    assertField(packet(out, pos, 4), "Orders", "Id", 8, 20, 3);
    // The column declared with type 16 is written as type 3.
    assertField(packet(out, pos, 5), "Orders", "Test", 3, 1, 0);
    assertEof(packet(out, pos, 6));
    assertEquals(out.length, pos[0]);
  }

  @Test
  public void resultSetAndOkPackets() throws Exception {
    ColumnDefinition name = new ColumnDefinition("Products", "Title", 253, 765, 0, 0, 33);
    ColumnDefinition qty = new ColumnDefinition("Products", "Qty", 3, 11, 0, 0, 33);
    ColumnList columns = new ColumnList(new ColumnDefinition[] {name, qty});
    PacketBuilder builder = new PacketBuilder();
    // The result set header's payload is just the column count, 2, as a length-encoded integer.
    builder.writeBytes(PacketWriter.writeResultSetHeader(new PacketBuilder(), (byte) 1, 2, null));
    builder.writeBytes(PacketWriter.writeFieldPackets((byte) 2, columns, false, UTF8, 0));
    // "Été" has two 2-byte letters in UTF-8, so the string's length prefix and its decoding must
    // both count bytes.
    final Object[] row = {"Été", null};
    ResultRows rows = new ResultRows() {
      public boolean isBinary() { return false; }
      public int getColumnCount() { return 2; }
      public ColumnDefinition getColumn(int i) { return i == 0 ? name : qty; }
      public Object getObject(int i) { return row[i]; }
      public String getString(int fetchSize, int i) { return (String) row[i]; }
    };
    PacketBuilder rowPayload = new PacketBuilder();
    PacketWriter.writeResultSetRows(rowPayload, rows, 0, UTF8);
    // Rows written with sequence 5, following the two fields at 2 and 3 and the EOF at 4.
    builder.writeBytes(PacketWriter.writePacket(rowPayload, (byte) 5));
    builder.writeBytes(PacketWriter.writeOkPacket((byte) 6, 3, 0, 0, null, true, UTF8));

    byte[] out = builder.toByteArray();
    int[] pos = {0};
    PacketReader header = packet(out, pos, 1);
    assertEquals(2, PacketWriter.readLengthEncodedInteger(header));
    assertFalse(header.hasRemaining());
    assertField(packet(out, pos, 2), "Products", "Title", 253, 765, 0, true);
    assertField(packet(out, pos, 3), "Products", "Qty", 3, 11, 0, true);
    assertEof(packet(out, pos, 4));
    PacketReader r = packet(out, pos, 5);
    assertEquals("Été", PacketWriter.readLengthEncodedString(r, UTF8));
    // A null value in a text row is the single byte 0xfb.
    assertEquals(0xfb, r.readByte());
    assertFalse(r.hasRemaining());
    PacketReader ok = packet(out, pos, 6);
    assertEquals(0, ok.readByte());
    assertEquals(3, PacketWriter.readLengthEncodedInteger(ok));
    assertEquals(0, PacketWriter.readLengthEncodedInteger(ok));
    // Status flags 2|8, written because the last argument of writeOkPacket was true.
    assertEquals(2 | 8, ok.readShort());
    assertEquals(0, ok.readShort());
    // The info text reports the 3 records passed as the affected count.
    assertEquals("Records: 3 Warnings: 0", PacketWriter.readLengthEncodedString(ok, UTF8));
    assertEquals(out.length, pos[0]);
  }

  @Test
  public void binaryRowHasNullBitmapAndLittleEndianValues() throws Exception {
    // These columns use charset 63, unlike the text columns elsewhere.
    ColumnDefinition big = new ColumnDefinition("t", "a", 8, 20, 0, 0, 63);
    ColumnDefinition text = new ColumnDefinition("t", "b", 253, 10, 0, 0, 33);
    ColumnDefinition date = new ColumnDefinition("t", "c", 12, 19, 0, 0, 63);
    final Object[] row = {Long.valueOf(0x0102030405060708L), null,
        java.sql.Timestamp.valueOf("2024-02-29 13:14:15")};
    ColumnDefinition[] cols = {big, text, date};
    ResultRows rows = new ResultRows() {
      public boolean isBinary() { return true; }
      public int getColumnCount() { return 3; }
      public ColumnDefinition getColumn(int i) { return cols[i]; }
      public Object getObject(int i) { return row[i]; }
      public String getString(int fetchSize, int i) { return String.valueOf(row[i]); }
    };
    PacketBuilder p = new PacketBuilder();
    PacketWriter.writeResultSetRows(p, rows, 0, UTF8);
    // Binary row: header 0; a one-byte null bitmap whose bits start at offset 2, so null column 1
    // sets bit 3; the long in little-endian order; then the datetime as length 7, year 2024 as
    // 0xe8 0x07, month 2, day 29, 13:14:15.
    assertArrayEquals(new byte[] {0, 1 << 3, 8, 7, 6, 5, 4, 3, 2, 1, 7, (byte) 0xe8, 7, 2, 29, 13, 14, 15},
        p.toByteArray());
  }

  @Test
  public void lengthEncodedIntegersRoundTrip() throws Exception {
    long[] values = {0, 250, 251, 65535, 65536, 16777215, 16777216, 1L << 40};
    // Below 251 a value takes one byte; 251 needs 0xfc plus 2 bytes because 0xfb marks NULL; up to
    // 16777215 it takes 0xfd plus 3 bytes; beyond that, 0xfe plus 8 bytes.
    int[] sizes = {1, 1, 3, 4, 4, 9, 9, 9};
    for (int i = 0; i < values.length; i++) {
      PacketBuilder b = new PacketBuilder();
      PacketWriter.writeLengthEncodedInteger(b, values[i]);
      byte[] data = b.toByteArray();
      assertEquals("size of " + values[i], sizes[i], data.length);
      assertEquals(values[i], PacketWriter.readLengthEncodedInteger(new PacketReader(data, 0, data.length)));
    }
  }

  @Test
  public void nullTerminatedStringKeepsByteThatBreaksZeroRun() throws Exception {
    byte[] data = {'a', 0, 'b', 'c', 0, 0, 'z'};
    PacketReader r = new PacketReader(data, 0, data.length);
    // With a run length of 2, the lone 0 after 'a' is kept as part of the string, and the 0, 0 run
    // is consumed, so 'z' is read next.
    assertEquals("a\0bc", PacketWriter.readNullTerminatedString(r, UTF8, 2));
    assertEquals('z', r.readByte());
    r = new PacketReader(data, 0, data.length);
    // With a run length of 1, the first 0 ends the string.
    assertEquals("a", PacketWriter.readNullTerminatedString(r, UTF8, 1));
  }

  @Test
  public void chunkedStreamSplitsAtMaxChunkWithNextSequence() throws Exception {
    TaskContext context = new TaskContext(0, UTF8, 0, new VariableTable());
    // A stream whose buffer starts at 16 bytes, numbering packets from the context's sequence 0.
    ChunkedOutputStream2 out = new ChunkedOutputStream2(16, context);
    out.writeHeader(context.getChannel());
    out.write(new byte[] {1, 2, 3}, 0, 3);
    byte[] buf = out.toByteArray();
    // Header with length 3 and sequence 0, then the payload.
    assertArrayEquals(new byte[] {3, 0, 0, 0, 1, 2, 3}, java.util.Arrays.copyOf(buf, out.size()));

    // a second packet, longer than one chunk, after the first: split, the rest under the next sequence
    out.writeHeader(context.getPacketType());
    byte[] big = new byte[0xFFFFFF + 2];
    // Marks the first byte past a full 0xFFFFFF-byte chunk so the remainder can be found.
    big[0xFFFFFF] = 9;
    out.write(big, 0, big.length);
    buf = out.toByteArray();
    // 7 bytes from the first packet, then one full chunk with its header, then a second header for
    // the 2 bytes left over.
    assertEquals(7 + 4 + 0xFFFFFF + 4 + 2, out.size());
    assertEquals(0xFFFFFF, new PacketReader(buf, 7, 3).readMedium());
    // The full chunk is sent under sequence 1, after the first packet's 0.
    assertEquals(1, buf[10]);
    int second = 7 + 4 + 0xFFFFFF;
    // The remainder's header: length 2, sequence 2, then the marked byte 9 and the final 0.
    assertArrayEquals(new byte[] {2, 0, 0, 2, 9, 0}, java.util.Arrays.copyOfRange(buf, second, second + 6));
  }

  @Test
  public void systemVariableReadsGlobalOrSessionTable() throws Exception {
    VariableTable global = new VariableTable();
    global.put("version", "8.0.30");
    TaskContext context = new TaskContext(0, UTF8, 0, global);
    context.getSession().variables.put("version", "8.0.30-session");
    FunctionRegistry registry = new FunctionRegistry();
    registry.setContext("conn1", context);
    MysqlSystemVariableFunction f = new MysqlSystemVariableFunction(registry);
    // GLOBAL reads the global table; SESSION or a null scope reads the session variables of the
    // context registered as conn1.
    assertEquals("8.0.30", f.evaluate(null, new Object[] {"version", "GLOBAL", "conn1"}));
    assertEquals("8.0.30-session", f.evaluate(null, new Object[] {"version", "SESSION", "conn1"}));
    assertEquals("8.0.30-session", f.evaluate(null, new Object[] {"version", null, "conn1"}));
  }

  @Test
  public void showColumnsRowsAndDefinitionsFollowColumnMetadata() throws Exception {
    ColumnDefinition2 id = new ColumnDefinition2("Id", Types.BIGINT, 20);
    id.tableName = "Orders";
    id.key = true;
    id.nullable = false;
    id.autoIncrement = true;
    ColumnDefinition2 name = new ColumnDefinition2("Name", Types.VARCHAR, 255);
    name.tableName = "Orders";
    ColumnDefinition2 total = new ColumnDefinition2("Total", Types.DECIMAL, 12);
    total.tableName = "Orders";
    total.scale = 2;
    // Differs from Name only in case; only three output columns come out of the four below.
    ColumnDefinition2 dup = new ColumnDefinition2("name", Types.VARCHAR, 10);
    dup.tableName = "Orders";
    VariableTable global = new VariableTable();
    TaskContext context = new TaskContext(0, UTF8, 0, global);
    // no results charset: the connection charset (utf8mb4, 4 bytes a character) sizes text columns
    context.getSession().variables.put(SessionVariables.characterSetResults, "");
    context.getSession().variables.put(SessionVariables.characterSetConnection, "utf8mb4");
    ColumnInfoQuery query = new ColumnInfoQuery(context);
    query.setTable("Orders");
    // The lookup checks that it is asked for the Orders table.
    query.setConnection((catalog, schema, table) -> {
      assertEquals("Orders", table);
      return new ColumnDefinition2[] {id, name, total, dup};
    });

    // buildColumns uses its own lookup here, with only Id and Total.
    java.util.Vector rows = ColumnInfoQuery.buildColumns(null, "Orders", (c, s, t) -> new ColumnDefinition2[] {id, total});
    ValueMap idRow = (ValueMap) rows.get(0);
    assertEquals("bigint(20)", idRow.get("TYPE"));
    assertEquals("NO", idRow.get("NULL"));
    // Key columns show PRI; the non-key Total shows NO.
    assertEquals("PRI", idRow.get("KEY"));
    assertEquals("auto_increment", idRow.get("EXTRA"));
    ValueMap totalRow = (ValueMap) rows.get(1);
    assertEquals("decimal(12,2)", totalRow.get("TYPE"));
    assertEquals("NO", totalRow.get("KEY"));
    assertEquals("", totalRow.get("EXTRA"));

    AbstractColumnSet set = query.getColumns();
    assertEquals(3, set.getOutputCount());
    ColumnDefinition idDef = set.getOutput(0);
    assertEquals(8, idDef.getType());
    // Flags 1|2 follow from Id being not nullable and a key.
    assertEquals(1 | 2, idDef.getFlags());
    ColumnDefinition nameDef = set.getOutput(1);
    assertEquals(253, nameDef.getType());
    assertEquals(255 * 4, nameDef.getLength());
    assertEquals(33, nameDef.getCharsetNumber());
    // The DECIMAL column is written as type 246.
    assertEquals(246, set.getOutput(2).getType());
  }

  @Test
  public void clearingOneColumnOfAShowColumnsRowKeepsTheOthers() throws Exception {
    ColumnDefinition2 id = new ColumnDefinition2("Id", Types.BIGINT, 20);
    ValueMap row = (ValueMap) ColumnInfoQuery.buildColumns(null, "Orders", (c, s, t) -> new ColumnDefinition2[] {id}).get(0);
    row.clear("Comment");
    // Cleared through "Comment", the entry is empty under "COMMENT", so keys match regardless of
    // case.
    assertEquals(0, row.size("COMMENT"));
    assertEquals("bigint(20)", row.get("TYPE"));
  }

  @Test
  public void chunkedStreamGrowsForAFullChunkAfterAnEmptyOne() throws Exception {
    TaskContext context = new TaskContext(0, UTF8, 0, new VariableTable());
    ChunkedOutputStream2 out = new ChunkedOutputStream2(16, context);
    out.writeHeader(context.getChannel());
    // The first packet has no payload, so the second header follows straight after it.
    out.writeHeader(context.getPacketType());
    out.write(new byte[16], 0, 16);
    assertEquals(4 + 4 + 16, out.size());
    // Byte 4 is the second header's length, 16, after the first header's length of 0; the total of
    // 24 bytes shows the buffer grew to fit the full chunk.
    assertEquals(16, out.toByteArray()[4]);
  }

  @Test
  public void nullMarkerReadsAsANullString() throws Exception {
    PacketBuilder builder = new PacketBuilder();
    // A null string is written as the 0xfb marker and reads back as null.
    PacketWriter.writeLengthEncodedString(builder, null, UTF8);
    PacketWriter.writeLengthEncodedString(builder, "x", UTF8);
    byte[] out = builder.toByteArray();
    PacketReader p = new PacketReader(out, 0, out.length);
    assertNull(PacketWriter.readLengthEncodedString(p, UTF8));
    assertEquals("x", PacketWriter.readLengthEncodedString(p, UTF8));
    assertFalse(p.hasRemaining());
  }
}
