package VelviMex;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A table (or procedure) of the schema as the model files describe it: name, type, description,
 * table properties (names matched without regard to case) and columns.
 */
public class TableMetadata
{
	private final String name;
	private final String type;
	private final String description;
	private final Hashtable<String, String> properties;
	private final Vector<ColumnDefinition2> columns;

	private TableMetadata(TableMetadataBuilder b)
	{
		this.name = b.name;
		this.type = b.type;
		this.description = b.description;
		// A copy: later setProperty calls on the builder do not reach this table.
		this.properties = new Hashtable<String, String>(b.properties);
		this.columns = new Vector<ColumnDefinition2>();
		// each table its own copies of the columns, which name it as their table (the variants of a
		// model share the builder's columns)
		for (ColumnDefinition2 column : b.columns)
		{
			ColumnDefinition2 copy = ColumnDefinition2.withOptions(column, null);
			copy.tableName = b.name;
			this.columns.add(copy);
		}
	}

	public String getName()
	{
		return name;
	}

	/** "TABLE", "VIEW" or "PROCEDURE". */
	public String getType()
	{
		return type;
	}

	public String getDescription()
	{
		return description;
	}

	public String getProperty(String key)
	{
		// Keys are stored lowercased, so the lookup ignores case; a null key gives null, since
		// Hashtable rejects null keys.
		return key == null ? null : properties.get(key.toLowerCase());
	}

	public Vector<ColumnDefinition2> getColumns()
	{
		// The live Vector: a change to it shows in this table.
		return columns;
	}

	/** The table's properties as the query code reads them. */
	public SelectFields toSelectFields(String catalog, String schema)
	{
		SelectFields fields = new SelectFields(catalog, schema, name);
		for (String key : properties.keySet())
			fields.properties.put(originalKey(key), properties.get(key));
		return fields;
	}

	private String originalKey(String key)
	{
		String k = keys.get(key);
		return k == null ? key : k;
	}

	/**
	 * Lowercased key to the casing the builder last saw; build() fills it after the constructor
	 * ran.
	 */
	private final Hashtable<String, String> keys = new Hashtable<String, String>();

	/**
	 * Collects a table's metadata; a clone is an independent copy, so variants of one model can
	 * be made from it.
	 */
	public static class TableMetadataBuilder implements Cloneable
	{
		private String name;
		/**
		 * TABLE when setType is never called.
		 */
		private String type = "TABLE";
		private String description;
		private Hashtable<String, String> properties = new Hashtable<String, String>();
		private Hashtable<String, String> keys = new Hashtable<String, String>();
		private Vector<ColumnDefinition2> columns = new Vector<ColumnDefinition2>();

		public void setName(String name)
		{
			this.name = name;
		}

		public void setType(String type)
		{
			this.type = type;
		}

		public void setDescription(String description)
		{
			this.description = description;
		}

		public void setProperty(String key, String value)
		{
			if (value == null)
				properties.remove(key.toLowerCase());
			else
			{
				// A null key throws NullPointerException.
				properties.put(key.toLowerCase(), value);
				keys.put(key.toLowerCase(), key);
			}
		}

		public void addColumn(ColumnDefinition2 column)
		{
			columns.add(column);
		}

		public TableMetadata build()
		{
			TableMetadata t = new TableMetadata(this);
			t.keys.putAll(keys);
			return t;
		}

		@Override
		@SuppressWarnings("unchecked")
		public Object clone()
		{
			try
			{
				TableMetadataBuilder copy = (TableMetadataBuilder) super.clone();
				copy.properties = (Hashtable<String, String>) properties.clone();
				copy.keys = (Hashtable<String, String>) keys.clone();
				// Shallow copies: the copy and the original share column objects, so TableMetadata
				// copies each column.
				copy.columns = (Vector<ColumnDefinition2>) columns.clone();
				return copy;
			}
			catch (CloneNotSupportedException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}
}
