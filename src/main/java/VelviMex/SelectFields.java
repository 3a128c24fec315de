package VelviMex;

import java.util.Hashtable;
import java.util.Map;

/**
 * Metadata of a table: catalog, schema and name, and the extra properties of its schema
 * (operation names, paths, ...), read through getProperty and its other names getAttribute,
 * getOption and getValue. The schema loader fills the fields.
 */
class SelectFields
{
	String catalog;
	String schema;
	String name;
	/**
	 * Hashtable takes no null keys or values, so merge throws when the given map holds either.
	 */
	Hashtable<String, String> properties = new Hashtable<String, String>();

	/** The names of the columns chosen from the table; null for all of them. */
	String[] columns;
	/** The name pattern ('*' any text) the chosen columns match; null for any name. */
	String filter;

	public SelectFields(String catalog, String schema, String name)
	{
		this.catalog = catalog;
		this.schema = schema;
		this.name = name;
	}

	/** A copy of the table metadata with the given properties added (they win over its own). */
	@SuppressWarnings("unchecked")
	public static SelectFields merge(SelectFields fields, Map<String, String> properties)
	{
		SelectFields copy = new SelectFields(fields.catalog, fields.schema, fields.name);
		// The clone lets the copy take new properties without changing the original's table;
		// columns and filter stay shared arrays and strings.
		copy.properties = (Hashtable<String, String>) fields.properties.clone();
		copy.columns = fields.columns;
		copy.filter = fields.filter;
		// A null map adds nothing; on a shared key the given value replaces the table's own.
		if (properties != null)
			copy.properties.putAll(properties);
		return copy;
	}

	public String[] getColumns()
	{
		return columns;
	}

	public String getFilter()
	{
		return filter;
	}

	public String getCatalog()
	{
		return catalog;
	}

	public String getSchema()
	{
		return schema;
	}

	public String getName()
	{
		return name;
	}

	public String getTable()
	{
		return name;
	}

	public String getTableName()
	{
		return name;
	}

	public String getProperty(String key)
	{
		// Hashtable throws on a null key, so a null key answers null here instead.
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

	public String getValue(String key)
	{
		return getProperty(key);
	}

	/** The name configured under the key (e.g. the mutation for an operation), or null. */
	public String resolveName(String key)
	{
		return getProperty(key);
	}

	@Override
	public String toString()
	{
		return name;
	}
}
