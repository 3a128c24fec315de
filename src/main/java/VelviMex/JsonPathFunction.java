package VelviMex;

import java.math.BigDecimal;
import java.util.Vector;

/**
 * SQL JSON_EXTRACT, JSON_COUNT, JSON_SUM, JSON_MIN and JSON_MAX(json, path): the values the path
 * ("/json/a/b[2]", arrays counted from 1) selects in the JSON of the first argument, which is the
 * parser JsonFunction keeps for the row, or JSON text. The values are the items of an array or
 * object, or the one value there. JSON_EXTRACT gives the element at the path as text, JSON_COUNT
 * the number of values, JSON_SUM/MIN/MAX work on the values that are numbers (also numbers
 * written as JSON strings). A path the document does not have gives NULL.
 */
class JsonPathFunction extends ScalarFunction
{
	public JsonPathFunction(String name, int sqlType)
	{
		super(name, sqlType, 2, 2);
	}

	@Override
	public Object evaluate(QueryContext context, Object[] args) throws Exception
	{
		if (!checkArguments(args, true))
			return null;
		JsonDocumentParser parser;
		if (args[0] instanceof JsonDocumentParser)
			parser = (JsonDocumentParser) args[0];
		else
		{
			parser = new JsonDocumentParser(null);
			parser.setInput(ArgConverter.asString(args[0], ""));
		}
		try
		{
			parser.setPath(ArgConverter.asString(args[1], ""));
		}
		catch (InvalidArgumentException e)
		{
			return null;
		}
		String name = getName();
		if ("JSON_EXTRACT".equals(name))
			return parser.getStringValue();
		Vector<JsonItem> items = parser.getItems();
		if (parser.getDepth() != JsonDocumentParser.OBJECT && parser.getDepth() != JsonDocumentParser.ARRAY)
			items.add(new JsonItem(parser.getDepth(), parser.getCurrentName(), parser.getStringValue()));
		if ("JSON_COUNT".equals(name))
			return Integer.valueOf(items.size());
		BigDecimal result = null;
		for (JsonItem item : items)
		{
			BigDecimal n = number(item);
			if (n == null)
				continue;
			if (result == null)
				result = n;
			else if ("JSON_SUM".equals(name))
				result = result.add(n);
			else if ("JSON_MIN".equals(name) ? n.compareTo(result) < 0 : n.compareTo(result) > 0)
				result = n;
		}
		return result;
	}

	private static BigDecimal number(JsonItem item)
	{
		if (item.getType() != JsonDocumentParser.NUMBER && item.getType() != JsonDocumentParser.STRING)
			return null;
		try
		{
			return new BigDecimal(item.getValue().trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
