package VelviMex;

import java.sql.Types;

/**
 * The MySQL column type text (as SHOW COLUMNS prints it, e.g. "varchar(255)" or "decimal(10,2)")
 * for a java.sql.Types code.
 */
class MySqlTypeNames
{
  /**
   * @param type java.sql.Types code
   * @param size column size (characters or bytes)
   * @param precision digits of a decimal
   * @param scale digits after the point of a decimal
   * @param withSize whether the size goes in parentheses after the name
   */
  public static String format(int type, int size, int precision, int scale, Boolean withSize)
  {
    String name;
    // Most types keep the size in parentheses; the cases below clear it where MySQL shows none.
    String length = size > 0 ? "(" + size + ")" : "";
    switch (type)
    {
      case Types.BIT:
      case Types.BOOLEAN:
        name = "tinyint";
        // Booleans always print as tinyint(1), whatever the size.
        length = "(1)";
        break;
      case Types.TINYINT:
        name = "tinyint";
        break;
      case Types.SMALLINT:
        name = "smallint";
        break;
      case Types.INTEGER:
        name = "int";
        break;
      case Types.BIGINT:
        name = "bigint";
        break;
      case Types.REAL:
      case Types.FLOAT:
        name = "float";
        length = "";
        break;
      case Types.DOUBLE:
        name = "double";
        length = "";
        break;
      case Types.DECIMAL:
      case Types.NUMERIC:
        name = "decimal";
        // A decimal's length comes from precision and scale, not size: precision 10 and scale 2
        // give "(10,2)". Without a precision there is no length.
        length = precision > 0 ? "(" + precision + "," + scale + ")" : "";
        break;
      case Types.CHAR:
      case Types.NCHAR:
        name = "char";
        break;
      case Types.LONGVARCHAR:
      case Types.LONGNVARCHAR:
      case Types.CLOB:
      case Types.NCLOB:
        name = "longtext";
        length = "";
        break;
      case Types.DATE:
        name = "date";
        length = "";
        break;
      case Types.TIME:
      case Types.TIME_WITH_TIMEZONE:
        name = "time";
        length = "";
        break;
      case Types.TIMESTAMP:
      case Types.TIMESTAMP_WITH_TIMEZONE:
        name = "datetime";
        length = "";
        break;
      case Types.BINARY:
        name = "binary";
        break;
      case Types.VARBINARY:
        name = "varbinary";
        break;
      case Types.LONGVARBINARY:
      case Types.BLOB:
        name = "longblob";
        length = "";
        break;
      default:
        // VARCHAR, NVARCHAR and any type MySQL has no name for are sent as text
        name = size > 0 ? "varchar" : "text";
    }
    // The length is added only when withSize is TRUE; null counts as false.
    return Boolean.TRUE.equals(withSize) ? name + length : name;
  }
}
