package VelviMex;

import java.nio.charset.Charset;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

/**
 * Writes one column value in the binary row form of the MySQL protocol (COM_STMT_EXECUTE result
 * rows). NULL values are not written: the row's null bitmap marks them.
 */
class BinaryValueWriter
{
  public static void writeValue(int type, PacketOutput writer, Charset charset, int index, ResultRows rows)
      throws Exception
  {
    Object value = rows.getObject(index);
    if (value == null)
      return;
    switch (type)
    {
      case 1: // TINY
        writer.writeByte(((Number) value).intValue());
        break;
      case 2: // SHORT
      case 13: // YEAR
        writer.writeShort(((Number) value).intValue());
        break;
      case 3: // LONG
      case 9: // INT24
      case 16: // BIT, announced to the client as LONG
        // A Boolean is written as 1 or 0 for BIT.
        writer.writeInt(value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : ((Number) value).intValue());
        break;
      case 8: // LONGLONG
        writer.writeLong(((Number) value).longValue());
        break;
      case 4: // FLOAT
        // FLOAT and DOUBLE go out as their raw IEEE bit patterns, 4 and 8 bytes.
        writer.writeInt(Float.floatToIntBits(((Number) value).floatValue()));
        break;
      case 5: // DOUBLE
        writer.writeLong(Double.doubleToLongBits(((Number) value).doubleValue()));
        break;
      case 10: // DATE
      case 7: // TIMESTAMP
      case 12: // DATETIME
        // For DATE only year, month and day are written, and any time of day is dropped.
        writeDateTime(writer, type == 10, toDateTime(value));
        break;
      case 11: // TIME
        writeTime(writer, value instanceof Time ? ((Time) value).toLocalTime() : (LocalTime) value);
        break;
      default:
        // strings, decimals, blobs: a length-encoded byte string
        if (value instanceof byte[])
        {
          PacketWriter.writeLengthEncodedInteger(writer, ((byte[]) value).length);
          writer.writeBytes((byte[]) value);
        }
        else
        {
          // Any other value goes out as length-encoded text in the given charset.
          PacketWriter.writeLengthEncodedString(writer, rows.getString(-1, index), charset);
        }
    }
  }

  private static LocalDateTime toDateTime(Object value)
  {
    if (value instanceof LocalDateTime)
      return (LocalDateTime) value;
    if (value instanceof LocalDate)
      return ((LocalDate) value).atStartOfDay();
    if (value instanceof java.sql.Date)
      return ((java.sql.Date) value).toLocalDate().atStartOfDay();
    if (value instanceof Timestamp)
      return ((Timestamp) value).toLocalDateTime();
    // Any other java.util.Date is read in the JVM's default time zone.
    return new Timestamp(((java.util.Date) value).getTime()).toLocalDateTime();
  }

  /** Length 4 (date only), 7 (with time) or 11 (with microseconds), then the fields. */
  private static void writeDateTime(PacketOutput writer, boolean dateOnly, LocalDateTime value) throws Exception
  {
    // Sub-microsecond nanoseconds are dropped: 1999 ns gives 1 microsecond.
    int micros = value.getNano() / 1000;
    // Example: with 500 microseconds the length is 11, with none it is 7. Hour, minute and second
    // are written even when they are zero.
    int length = dateOnly ? 4 : (micros != 0 ? 11 : 7);
    writer.writeByte(length);
    writer.writeShort(value.getYear());
    writer.writeByte(value.getMonthValue());
    writer.writeByte(value.getDayOfMonth());
    if (length > 4)
    {
      writer.writeByte(value.getHour());
      writer.writeByte(value.getMinute());
      writer.writeByte(value.getSecond());
    }
    if (length > 7)
      writer.writeInt(micros);
  }

  /** Length 8 (or 12 with microseconds): sign, days, hours, minutes, seconds. */
  private static void writeTime(PacketOutput writer, LocalTime value) throws Exception
  {
    int micros = value.getNano() / 1000;
    writer.writeByte(micros != 0 ? 12 : 8);
    // The sign is 0 (positive) and the day count is 0, since a LocalTime is never negative or over
    // a day.
    writer.writeByte(0);
    writer.writeInt(0);
    writer.writeByte(value.getHour());
    writer.writeByte(value.getMinute());
    writer.writeByte(value.getSecond());
    if (micros != 0)
      writer.writeInt(micros);
  }
}
