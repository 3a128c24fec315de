package VelviMex;

import java.util.ArrayList;

/**
 * A column bound to a mutation: an input (kind 1) written at a path of a mutation argument, or a
 * return column (kind 4) read from a path of the mutation's payload. It becomes the
 * {@link ArgumentDescriptor} the JSON operation sends and reads.
 */
public class ResolvedArgument
{
	private final int kind;
	private final ColumnDefinition2 column;
	private String argumentName;
	/**
	 * GraphQL type of the argument the input is bound to.
	 */
	private String typeName;
	private boolean scalar;
	private String inputPath;
	private String returnPath;
	/**
	 * -1 sends the column's own SQL type.
	 */
	private int dataType = -1;
	private final ArrayList<String> extra = new ArrayList<String>();

	/** Sends the value as the SQL type given (java.sql.Types.VARCHAR: as text) rather than the column's type. */
	public void setDataType(int sqlType)
	{
		this.dataType = sqlType;
	}

	/** Sets one more property of the argument (e.g. other:mutationArgListOfType). */
	public void setTypeInfo(String key, String value)
	{
		// Null values are skipped, so no key appears.
		add(extra, key, value);
	}

	public ResolvedArgument(int kind, ColumnDefinition2 column)
	{
		this.kind = kind;
		this.column = column;
	}

	/** The mutation argument the input goes to, its GraphQL type, and whether that type is a scalar. */
	public void bind(String argumentName, String typeName, boolean scalar)
	{
		this.argumentName = argumentName;
		this.typeName = typeName;
		this.scalar = scalar;
	}

	/** The path in the argument an input is written at, and the payload path a return column is read at. */
	public void setPaths(String inputPath, String returnPath)
	{
		this.inputPath = inputPath;
		this.returnPath = returnPath;
	}

	/** What the argument binds: the argument name of an input, the payload path of a return column. */
	public String getValue()
	{
		// Any kind but 1 gives the return path.
		return kind == 1 ? argumentName : returnPath;
	}

	/** The descriptor: the column's own properties, with the mutation paths set over them. */
	public ArgumentDescriptor toDescriptor()
	{
		ArrayList<String> options = new ArrayList<String>();
		// Properties go in as a flat list of key, value, key, value.
		for (String key : column.properties.keySet())
		{
			// an input is bound on the mutation field itself, not at the column's read path
			if (kind == 1 && key.equals("other:relativePath"))
				continue;
			options.add(key);
			options.add(column.properties.get(key));
		}
		if (kind == 1)
		{
			// Unbound values are null, and add leaves them out.
			add(options, "other:argumentName", argumentName);
			add(options, "other:inputType", typeName);
			// A scalar argument takes the value itself, so no path inside it is needed.
			if (!scalar)
				add(options, "other:inputPath", inputPath);
		}
		else
			add(options, "other:relativePath", returnPath);
		// Extra properties come last, after the mutation paths.
		options.addAll(extra);
		return new ArgumentDescriptor(column.getOrdinal(), column.getTypeName(), null, null, null, column.getName(), kind,
			dataType >= 0 ? dataType : column.getDataType(), column.getPrecision(), column.getColumnSize(), column.getScale(), column.isNullable(), false,
			null, null, options);
	}

	private static void add(ArrayList<String> options, String key, String value)
	{
		if (value != null)
		{
			options.add(key);
			options.add(value);
		}
	}
}
