package VelviMex;

import java.util.Hashtable;
import java.util.List;

/**
 * Metadata of one argument of a stored procedure (an API operation): its procedure, name,
 * kind (1 = input, 3 and 4 = output), SQL type and size, flags, and schema properties.
 */
class ArgumentDescriptor implements ArgumentContext
{
	private final String typeName;
	private final String procedureName;
	private final String name;
	private final int kind;
	private final int dataType;
	private final boolean required;
	private final Hashtable<String, String> properties = new Hashtable<String, String>();

	/**
	 * The catalog, schema, precision, length, scale, nullable, remarks and default value are
	 * taken as given and not kept. options holds the properties as key, value, key, value, ...
	 */
	public ArgumentDescriptor(int ordinal, String typeName, String catalog, String schema, String procedureName, String name,
		int kind, int dataType, int precision, int length, int scale, boolean nullable, boolean required, String remarks,
		String defaultValue, List<?> options)
	{
		this.typeName = typeName;
		this.procedureName = procedureName;
		this.name = name;
		this.kind = kind;
		this.dataType = dataType;
		this.required = required;
		// Pairs are read two at a time, and an odd trailing key is ignored; for example, [a, 1, b]
		// keeps only a=1.
		for (int i = 0; options != null && i + 1 < options.size(); i += 2)
		{
			// A pair with a null key or value is skipped, because Hashtable rejects nulls.
			if (options.get(i) != null && options.get(i + 1) != null)
				properties.put(options.get(i).toString(), options.get(i + 1).toString());
		}
	}

	public String getName()
	{
		return name;
	}

	public String getType()
	{
		return typeName;
	}

	/** The kind of argument: 1 input, 3 and 4 output. */
	public int getKind()
	{
		return kind;
	}

	/**
	 * The same value as getKind.
	 */
	public int getDirection()
	{
		return kind;
	}

	public int getDataType()
	{
		return dataType;
	}

	public boolean isRequired()
	{
		return required;
	}

	@Override
	public String getProperty(String key)
	{
		// A null key gives null, because Hashtable.get would throw on it.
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
		return procedureName + "." + name;
	}
}
