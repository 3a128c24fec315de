package VelviMex;

/**
 * A column of a table definition: name, type with its length and scale, default value and
 * the PRIMARY KEY / NOT NULL flags.
 */
class ColumnSpec
{
	public String name;
	public String type;
	public String length;
	public String scale;
	public String defaultValue;
	public boolean primaryKey;
	/**
	 * A column is nullable unless the definition marks it NOT NULL.
	 */
	public boolean nullable = true;
}
