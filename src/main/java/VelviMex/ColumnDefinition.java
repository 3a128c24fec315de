package VelviMex;

/**
 * One column as the MySQL protocol describes it in a column definition packet.
 */
class ColumnDefinition
{
  private final String table;
  private final String name;
  /**
   * A MySQL field type code as sent in the packet, not a java.sql.Types value.
   */
  private final int type;
  private final int length;
  private final int flags;
  private final int decimals;
  private final int charsetNumber;

  /**
   * @param type MySQL field type code, e.g. 3 for LONG, 253 for VAR_STRING
   * @param length the column length in bytes
   * @param flags column flags, e.g. 1 for NOT NULL, 2 for PRIMARY KEY
   * @param charsetNumber MySQL collation id, e.g. 33 for utf8, 63 for binary
   */
  public ColumnDefinition(String table, String name, int type, int length, int flags, int decimals, int charsetNumber)
  {
    this.table = table;
    this.name = name;
    this.type = type;
    this.length = length;
    this.flags = flags;
    this.decimals = decimals;
    this.charsetNumber = charsetNumber;
  }

  public String getTable()
  {
    return table;
  }

  /** The table the column is read from; the same as the table here, as no alias is kept. */
  public String getOrgTable()
  {
    return table;
  }

  public String getName()
  {
    return name;
  }

  public String getOrgName()
  {
    // No alias is kept, so the original name is the name.
    return name;
  }

  public int getType()
  {
    return type;
  }

  public int getLength()
  {
    return length;
  }

  public int getFlags()
  {
    return flags;
  }

  public int getDecimals()
  {
    return decimals;
  }

  public int getCharsetNumber()
  {
    return charsetNumber;
  }
}
