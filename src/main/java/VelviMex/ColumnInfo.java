package VelviMex;

import java.util.List;

/**
 * A result column as the row sets and cursors describe it: a {@link ColumnDefinition2} with the
 * catalog and schema it comes from, its owner, and the JDBC nullability, hidden, case and default
 * attributes.
 */
class ColumnInfo extends ColumnDefinition2
{
	private Object owner;
	private String catalogName;
	private String schemaName;
	/**
	 * The JDBC code is kept apart from the base class's boolean; it starts at 2, unknown.
	 */
	private int nullability = 2;
	private boolean hidden;
	private boolean caseSensitive;
	private String defaultValue;

	/**
	 * The full description: owner, catalog, schema, table (and its alias), name, label, SQL type
	 * and type name, size, precision, scale, JDBC nullability (0 no nulls, 1 nullable, 2 unknown),
	 * the key, read-only, auto-increment, hidden and case-sensitive flags and the default value.
	 */
	public ColumnInfo(Object owner, String catalogName, String schemaName, String tableName, String tableAlias, String name, String label,
		int dataType, String typeName, int size, int precision, int scale, int nullable, boolean key, boolean readOnly,
		boolean autoIncrement, boolean hidden, boolean caseSensitive, String defaultValue, String xpath, String description, List<String> values)
	{
		// The base constructor takes only name and label, so its other fields are set directly
		// below.
		super(name, label);
		this.owner = owner;
		this.catalogName = catalogName;
		this.schemaName = schemaName;
		this.tableName = tableName;
		this.dataType = dataType;
		this.typeName = typeName;
		this.size = size;
		this.precision = precision;
		this.scale = scale;
		this.nullability = nullable;
		// Any code but 0 counts as nullable, so 2 (unknown) becomes true.
		this.nullable = nullable != 0;
		this.key = key;
		this.readOnly = readOnly;
		this.autoIncrement = autoIncrement;
		this.hidden = hidden;
		this.caseSensitive = caseSensitive;
		this.defaultValue = defaultValue;
		this.xpath = xpath;
	}

	/**
	 * A column of the ordinal whose type is given by number and name (the table sources): catalog,
	 * schema, name, label, SQL type and type name, size, precision, nullability, scale and radix,
	 * then the key, read-only, auto-increment, nullable, searchable, hidden and case-sensitive flags.
	 */
	public ColumnInfo(int ordinal, String catalogName, String schemaName, String name, String label, int dataType, String typeName,
		int size, int precision, int nullable, int scale, int radix, boolean key, boolean readOnly, boolean autoIncrement,
		boolean isNullable, boolean searchable, boolean hidden, boolean caseSensitive, Object defaultValue, Object xpath, Object values)
	{
		// No owner, table or alias is passed; the casts throw ClassCastException unless
		// defaultValue and xpath are null or Strings.
		this(null, catalogName, schemaName, null, null, name, label, dataType, typeName, size, precision, scale, nullable, key,
			readOnly, autoIncrement, hidden, caseSensitive, (String) defaultValue, (String) xpath, null, null);
		// Set after this(...), which takes no ordinal.
		this.ordinal = ordinal;
		// The boolean replaces the one derived from the code, so the two can differ.
		this.nullable = isNullable;
		this.selectable = searchable;
	}

	/**
	 * A column of the ordinal for a whole value list (the term lists): catalog, schema, table and
	 * its alias, name and label, SQL type, then size, precision and scale as in the table sources.
	 */
	public ColumnInfo(int ordinal, String catalogName, String schemaName, String tableName, String tableAlias, String name, String label,
		int dataType, int precision, int size, int scale, int radix, boolean key, boolean readOnly, boolean autoIncrement,
		boolean isNullable, boolean searchable, boolean hidden, boolean caseSensitive, String defaultValue, String xpath, List values)
	{
		// The nullability code is fixed at 2, unknown, and the type name is null.
		this(null, catalogName, schemaName, tableName, tableAlias, name, label, dataType, null, size, precision, scale, 2, key,
			readOnly, autoIncrement, hidden, caseSensitive, defaultValue, xpath, null, null);
		this.ordinal = ordinal;
		this.nullable = isNullable;
		this.selectable = searchable;
	}

	/** The cursor form of engine columns: each a ColumnInfo with the same name, type and size. */
	static ColumnInfo[] of(ColumnDefinition2[] columns)
	{
		// Null gives null; an empty array gives an empty array.
		if (columns == null)
			return null;
		ColumnInfo[] infos = new ColumnInfo[columns.length];
		for (int i = 0; i < columns.length; i++)
		{
			ColumnDefinition2 c = columns[i];
			// A ColumnInfo is reused as it is, not copied, so the result shares it with the input.
			if (c instanceof ColumnInfo)
			{
				infos[i] = (ColumnInfo) c;
				continue;
			}
			// The table name also serves as alias; catalog, schema and owner are null, and the
			// hidden and case-sensitive flags false.
			infos[i] = new ColumnInfo(null, null, null, c.getTableName(), c.getTableName(), c.getName(), c.label, c.getDataType(), c.getTypeName(),
				c.getColumnSize(), c.getPrecision(), c.getScale(), c.isNullable() ? 1 : 0, c.isKey(), c.isReadOnly(), c.isAutoIncrement(),
				false, false, null, c.getXPath(), null, null);
			// No constructor of this form takes an ordinal, so it is copied here.
			infos[i].ordinal = c.getOrdinal();
		}
		return infos;
	}

	public Object getOwner()
	{
		return owner;
	}

	public String getCatalogName()
	{
		return catalogName;
	}

	public String getSchemaName()
	{
		return schemaName;
	}

	/** The JDBC nullability: 0 no nulls, 1 nullable, 2 unknown. */
	public int getNullable()
	{
		return nullability;
	}

	public boolean isHidden()
	{
		return hidden;
	}

	public boolean isCaseSensitive()
	{
		return caseSensitive;
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}
}
