package VelviMex;

/**
 * One element of a parsed JSON document: its type (0 object, 1 array, 2 string, 3 number,
 * 4 boolean, 5 null), its member name (null inside arrays) and its value (the JSON text for
 * objects and arrays).
 */
public class JsonItem extends ValueNode
{
	private final int type;
	private final String name;
	private final String value;

	public JsonItem(int type, String name, String value)
	{
		this.type = type;
		this.name = name;
		this.value = value;
	}

	public int getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public int getTypeCode()
	{
		return type;
	}

	/** JSON null, an empty string, or an array or object without items. */
	@Override
	public boolean isEmpty()
	{
		return type == JsonDocumentParser.NULL || value == null || value.length() == 0
			|| (type == JsonDocumentParser.OBJECT || type == JsonDocumentParser.ARRAY) && value.replaceAll("\\s", "").length() == 2;
	}
}
