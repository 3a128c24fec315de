package VelviMex;

import java.sql.Types;

/**
 * Builds MySQL column definitions from column metadata rows (the keys ColumnInfoQuery writes:
 * TableName, ColumnName, DataType, ColumnSize, IsNullable, IsKey).
 */
class ColumnDefinitionFactory
{
  private static final int NOT_NULL_FLAG = 1;
  private static final int PRI_KEY_FLAG = 2;
  private static final int BLOB_FLAG = 16;
  private static final int BINARY_FLAG = 128;

  /** Collation ids: utf8_general_ci for text, binary for everything else. */
  private static final int UTF8 = 33;
  private static final int BINARY = 63;

  /**
   * @param row column metadata row
   * @param options column flags the session adds to every column
   * @param bytesPerChar the most bytes one character of the results charset takes
   */
  public static ColumnDefinition create(ValueMap row, int options, int bytesPerChar) throws ProtocolException
  {
    // parseInt throws NumberFormatException for a missing or non-numeric DataType or ColumnSize.
    int sqlType = Integer.parseInt(row.get("DataType"));
    int size = Integer.parseInt(row.get("ColumnSize"));
    int flags = options;
    // parseBoolean is false for anything but "true" in any case, so a missing IsNullable makes the
    // column NOT NULL.
    if (!Boolean.parseBoolean(row.get("IsNullable")))
      flags |= NOT_NULL_FLAG;
    if (Boolean.parseBoolean(row.get("IsKey")))
      flags |= PRI_KEY_FLAG;

    int type;
    int charset = BINARY;
    // The length stays the column size except for character data.
    int length = size;
    switch (sqlType)
    {
      case Types.BIT:
      case Types.BOOLEAN:
      case Types.TINYINT:
        type = 1;
        break;
      case Types.SMALLINT:
        type = 2;
        break;
      case Types.INTEGER:
        type = 3;
        break;
      case Types.BIGINT:
        type = 8;
        break;
      case Types.REAL:
      case Types.FLOAT:
        type = 4;
        break;
      case Types.DOUBLE:
        type = 5;
        break;
      case Types.DECIMAL:
      case Types.NUMERIC:
        type = 246;
        break;
      case Types.DATE:
        type = 10;
        break;
      case Types.TIME:
        type = 11;
        break;
      case Types.TIMESTAMP:
        type = 12;
        break;
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
      case Types.BLOB:
        type = 252;
        // Binary types go out as BLOB with the blob and binary flags and the binary collation.
        flags |= BLOB_FLAG | BINARY_FLAG;
        break;
      default:
        // character data: the length counts bytes of the results charset
        type = 253;
        charset = UTF8;
        // A 50-character column with 3 bytes per character gives length 150.
        length = size * bytesPerChar;
    }
    // Decimals are always 0, also for DECIMAL and NUMERIC.
    return new ColumnDefinition(row.get("TableName"), row.get("ColumnName"), type, length, flags, 0, charset);
  }
}
