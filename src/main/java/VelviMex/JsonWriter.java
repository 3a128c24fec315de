package VelviMex;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a JSON document from values written at paths. A path is "/json" (the document) followed
 * by member names, e.g. "/json/variables/first"; "name[i]" addresses item i of an array. Objects
 * and arrays along the path are made as needed, in the order they are first written. Nothing
 * written gives "".
 */
public class JsonWriter
{
	private static class Node
	{
		/**
		 * LinkedHashMap keeps members in the order they were first written, which is the order
		 * they are rendered in.
		 */
		final LinkedHashMap<String, Node> members = new LinkedHashMap<String, Node>();
		boolean array;
		String value;
		int format = JsonFormat.RAW;
	}

	private Node root = new Node();
	private boolean formatted = true;
	private char quote = '"';

	public void setFormatted(boolean formatted)
	{
		this.formatted = formatted;
	}

	public void setPretty(boolean pretty)
	{
		this.formatted = pretty;
	}

	public void setPrettyPrint(boolean pretty)
	{
		this.formatted = pretty;
	}

	public void setQuoteChar(char quote)
	{
		this.quote = quote;
	}

	/** Writes the value at the path in the given {@link JsonFormat}. */
	public void write(String path, String value, int format)
	{
		Node node = find(path);
		// A value replaces anything written below this path, so no old members show up next to it.
		node.members.clear();
		// RAW text "[]" marks the node as an array, the same as ARRAY does, so children written
		// under it later render as array items.
		node.array = format == JsonFormat.ARRAY || (format == JsonFormat.RAW && "[]".equals(value));
		node.value = value;
		node.format = format;
	}

	public void setValue(String path, String value, int format)
	{
		write(path, value, format);
	}

	public void put(String path, String value, int format)
	{
		write(path, value, format);
	}

	/** Writes JSON text at the path as it is. */
	public void writeRaw(String path, String json)
	{
		write(path, json, JsonFormat.RAW);
	}

	/** Forgets everything written and sets whether the text is formatted (false: on one line, as a JSONL line). */
	public void reset(boolean formatted)
	{
		root = new Node();
		this.formatted = formatted;
	}

	/** Forgets everything written; the format settings stay. */
	public void clear()
	{
		root = new Node();
	}

	private Node find(String path)
	{
		Node node = root;
		// "/json/a/b" splits into "", "json", "a", "b". Empty parts from "//" are skipped.
		String[] parts = path.split("/");
		// parts[0] is "" and parts[1] names the document itself
		for (int i = 2; i < parts.length; i++)
		{
			String part = parts[i];
			if (part.length() == 0)
				continue;
			String index = null;
			int b = part.indexOf('[');
			// With b > 0, a part that starts with "[" stays a plain member name. "items[2]"
			// becomes member "items", marked as an array, with child "2". Indexes are map keys, so
			// items render in the order first written, not by number.
			if (b > 0 && part.endsWith("]"))
			{
				index = part.substring(b + 1, part.length() - 1);
				part = part.substring(0, b);
			}
			node = child(node, part);
			if (index != null)
			{
				node.array = true;
				node = child(node, index);
			}
		}
		return node;
	}

	private static Node child(Node parent, String name)
	{
		Node n = parent.members.get(name);
		if (n == null)
		{
			n = new Node();
			parent.members.put(name, n);
		}
		// A node that is given children drops its scalar value, because members win when it is
		// rendered.
		parent.value = null;
		return n;
	}

	@Override
	public String toString()
	{
		// "" is returned only when nothing was written. A root that has a value and no members
		// renders that value.
		if (root.members.isEmpty() && root.value == null)
			return "";
		StringBuilder sb = new StringBuilder();
		render(root, sb, 0);
		return sb.toString();
	}

	private void render(Node node, StringBuilder sb, int depth)
	{
		// A node with members renders as an object or array, and its own value and format are
		// ignored.
		if (!node.members.isEmpty())
		{
			sb.append(node.array ? '[' : '{');
			boolean first = true;
			for (Map.Entry<String, Node> e : node.members.entrySet())
			{
				if (!first)
					sb.append(',');
				first = false;
				newline(sb, depth + 1);
				if (!node.array)
				{
					quoted(e.getKey(), sb);
					sb.append(formatted ? ": " : ":");
				}
				render(e.getValue(), sb, depth + 1);
			}
			newline(sb, depth);
			sb.append(node.array ? ']' : '}');
			return;
		}
		String v = node.value;
		switch (node.format)
		{
			case JsonFormat.NULL:
				sb.append("null");
				break;
			case JsonFormat.STRING:
				if (v == null)
					sb.append("null");
				else
					quoted(v, sb);
				break;
			case JsonFormat.ARRAY:
				// An ARRAY value that is not empty goes out as given, unchecked.
				sb.append(v == null || v.length() == 0 ? "[]" : v);
				break;
			case JsonFormat.BOOLEAN:
				// Trimmed "true" in any case gives true, and any other text gives false.
				sb.append(v == null || v.length() == 0 ? "null" : String.valueOf(Boolean.parseBoolean(v.trim())));
				break;
			case JsonFormat.INT:
			case JsonFormat.NUMBER:
			case JsonFormat.RAW:
				sb.append(v == null || v.length() == 0 ? "null" : v);
				break;
			// Unknown format: true/false in any case become literals, and text like "-1.5e3" stays
			// bare. "1." and "+1" are quoted.
			default:
				if (v == null)
					sb.append("null");
				else if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false"))
					sb.append(v.toLowerCase());
				else if (v.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?"))
					sb.append(v);
				else
					quoted(v, sb);
		}
	}

	private void newline(StringBuilder sb, int depth)
	{
		// Unformatted output has no line breaks and no indentation, so it is one line.
		if (!formatted)
			return;
		sb.append('\n');
		for (int i = 0; i < depth; i++)
			sb.append("  ");
	}

	private void quoted(String s, StringBuilder sb)
	{
		sb.append(quote);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// Only the chosen quote character is escaped. With quote '\'' a '"' passes through.
			if (c == quote || c == '\\')
				sb.append('\\').append(c);
			else if (c == '\n')
				sb.append("\\n");
			else if (c == '\r')
				sb.append("\\r");
			else if (c == '\t')
				sb.append("\\t");
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		sb.append(quote);
	}
}
