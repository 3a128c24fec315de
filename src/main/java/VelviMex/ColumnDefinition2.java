package VelviMex;

import java.sql.Types;
import java.util.Hashtable;
import java.util.Map;

/**
 * Metadata of one column of a table: name and label, owning table, SQL type and size, the
 * column flags, and the extra properties of the table schema ("other:..." keys), read through
 * getProperty and its other names getAttribute, getOption and getString. The schema loader
 * fills the fields.
 */
class ColumnDefinition2 implements ArgumentContext, Cloneable
{
	String name;
	String label;
	String tableName;
	String xpath;
	String typeName;
	/**
	 * VARCHAR unless a constructor or the loader sets another type.
	 */
	int dataType = Types.VARCHAR;
	int size;
	int precision;
	int scale;
	int ordinal;
	boolean key;
	/**
	 * Columns start nullable, leaf, selectable and original; the flags are cleared only where
	 * needed.
	 */
	boolean nullable = true;
	boolean readOnly;
	boolean required;
	boolean autoIncrement;
	boolean identity;
	boolean indexed;
	boolean leaf = true;
	boolean selectable = true;
	boolean original = true;
	/**
	 * Each column owns its table; copy clones it, so a copy can add properties without touching
	 * the source column.
	 */
	Hashtable<String, String> properties = new Hashtable<String, String>();

	public ColumnDefinition2(String name, String label)
	{
		this.name = name;
		this.label = label;
	}

	public ColumnDefinition2(String name, int dataType, int size)
	{
		this(name, null);
		this.dataType = dataType;
		this.size = size;
		// Precision starts equal to size: ("id", INTEGER, 10) gives size 10 and precision 10.
		this.precision = size;
	}

	/** A copy of the column with the given properties added (they win over the column's own). */
	public static ColumnDefinition2 withOptions(ColumnDefinition2 column, Map<String, String> options)
	{
		// The work is done on a copy, so the source column keeps its properties.
		ColumnDefinition2 copy = column.copy();
		if (options != null)
			copy.properties.putAll(options);
		return copy;
	}

	public static ColumnDefinition2 withAttributes(ColumnDefinition2 column, Map<String, String> attributes)
	{
		return withOptions(column, attributes);
	}

	@SuppressWarnings("unchecked")
	private ColumnDefinition2 copy()
	{
		try
		{
			// super.clone is shallow, so the property table would be shared unless cloned on its
			// own.
			ColumnDefinition2 copy = (ColumnDefinition2) super.clone();
			copy.properties = (Hashtable<String, String>) properties.clone();
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			// Cannot happen while the class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}

	public String getName()
	{
		return name;
	}

	public String getColumn()
	{
		return name;
	}

	/** The label, or the name when the column has none. */
	public String getColumnName()
	{
		return label != null ? label : name;
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getTable()
	{
		return tableName;
	}

	public String getXPath()
	{
		return xpath;
	}

	/** The java.sql.Types code. */
	public int getType()
	{
		return dataType;
	}

	public int getDataType()
	{
		return dataType;
	}

	public int getSqlType()
	{
		return dataType;
	}

	public String getTypeName()
	{
		return typeName;
	}

	public int getColumnSize()
	{
		return size;
	}

	public int getDisplaySize()
	{
		return size;
	}

	public int getPrecision()
	{
		return precision;
	}

	public int getScale()
	{
		return scale;
	}

	public int getOrdinal()
	{
		return ordinal;
	}

	public boolean isKey()
	{
		return key;
	}

	public boolean isNullable()
	{
		return nullable;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public boolean isRequired()
	{
		return required;
	}

	public boolean isAutoIncrement()
	{
		return autoIncrement;
	}

	public boolean isIdentity()
	{
		return identity;
	}

	public boolean isIndexed()
	{
		return indexed;
	}

	/** False for a column that stands for a nested object rather than a value. */
	public boolean isLeaf()
	{
		return leaf;
	}

	public boolean isSelectable()
	{
		return selectable;
	}

	/** False for a mirror column that repeats another table's column. */
	public boolean isOriginal()
	{
		return original;
	}

	/** A schema property ("other:filter", ...), or null. */
	public String getProperty(String key)
	{
		// Hashtable throws on a null key, so null is answered here instead.
		return key == null ? null : properties.get(key);
	}

	public String getAttribute(String key)
	{
		return getProperty(key);
	}

	public String getOption(String key)
	{
		return getProperty(key);
	}

	@Override
	public String toString()
	{
		// With a table set, name "id" in table "orders" gives "orders.id".
		return tableName == null ? name : tableName + "." + name;
	}
}
