/*
 * Turns JSON text into flat ValueMap records by recursive descent over one shared text and cursor.
 * parse resets the cursor and reads the document at path "/json". value walks objects and arrays,
 * extending the path with "/" and each member name, and opens a fresh JsonRecord whenever an
 * object's path equals a root added by addRoot. Members inside such an object are added under
 * names joined by the separator, and array items under the same name. Each finished record is
 * appended to results, which parse never clears, so records accumulate across calls.
 */
package VelviMex;

import java.util.Vector;

/**
 * Reads a JSON document into flat records. Each root (a path such as "/json", the document, or
 * "/json/data/orders") gives one record per object found there; an object's members become
 * names joined by the separator ("a.b" for {"a":{"b":1}}), and the items of an array become
 * further values of the same name.
 */
public class JsonPathParser
{
	private final OperationContext context;
	private final Vector<String> roots = new Vector<String>();
	private final Vector<ValueMap> results = new Vector<ValueMap>();
	private boolean strict;
	private boolean ignoreCase;
	private boolean trim;
	private boolean skipEmpty;
	/**
	 * Joins member names within a record, while paths always use '/'; with this default, member b
	 * of member a is named "a/b".
	 */
	private char separator = '/';
	/**
	 * The text being read and the index of its next character; value, string, skip and peek all
	 * advance this one cursor.
	 */
	private String text;
	private int pos;

	public JsonPathParser(OperationContext context)
	{
		this.context = context;
	}

	public void setStrict(boolean strict)
	{
		this.strict = strict;
	}

	public void setIgnoreCase(boolean ignoreCase)
	{
		this.ignoreCase = ignoreCase;
	}

	public void setTrim(boolean trim)
	{
		this.trim = trim;
	}

	public void setSkipEmpty(boolean skipEmpty)
	{
		this.skipEmpty = skipEmpty;
	}

	public void setSeparator(char separator)
	{
		this.separator = separator;
	}

	/** Adds a root path; the name is not used, and repeat says whether every object there counts. */
	public void addRoot(String name, String path, boolean repeat)
	{
		// Drops one trailing slash so the root can equal the built paths, which never end in '/';
		// "/json/data/" is stored as "/json/data".
		roots.add(path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
	}

	public Vector<ValueMap> getResults()
	{
		return results;
	}

	public void parse(String json) throws ProtocolException
	{
		text = json == null ? "" : json;
		pos = 0;
		skip();
		if (pos >= text.length())
		{
			// Empty or blank text gives no records, or an error when strict.
			if (strict)
				throw error("The JSON text is empty.");
			return;
		}
		value("/json", null, null);
		skip();
		// Only strict mode rejects trailing text; otherwise anything after the first complete
		// value is ignored.
		if (strict && pos < text.length())
			throw error("Unexpected text after the JSON value.");
	}

	private ProtocolException error(String message)
	{
		// Appends the cursor index so the message shows where reading stopped.
		return new ProtocolException("json", message + " (at " + pos + ")");
	}

	private boolean isRoot(String path)
	{
		// Matches the whole path, not a prefix, so a root only catches objects at exactly that
		// depth.
		for (String root : roots)
			if (ignoreCase ? root.equalsIgnoreCase(path) : root.equals(path))
				return true;
		return false;
	}

	/** Reads one value at the path; record/name say where inside a root record it goes. */
	private void value(String path, ValueMap record, String name) throws ProtocolException
	{
		skip();
		if (pos >= text.length())
			throw error("Unexpected end of the JSON text.");
		char c = text.charAt(pos);
		if (c == '{')
		{
			// By default members go into the enclosing record under names that extend the
			// enclosing name; at a root a fresh record starts and names restart from the member
			// keys.
			ValueMap target = record;
			String prefix = name;
			if (isRoot(path))
			{
				target = new JsonRecord();
				prefix = null;
			}
			pos++;
			skip();
			if (peek() == '}')
				pos++;
			else
				while (true)
				{
					skip();
					if (peek() != '"')
						throw error("Expected a member name.");
					String key = string();
					skip();
					if (peek() != ':')
						throw error("Expected ':'.");
					pos++;
					// For root "/json/data/orders" and {"data":{"orders":[{"id":1}]}}, the member
					// id is read with path "/json/data/orders/id" and name "id", since the record
					// opened at the root has a null prefix.
					value(path + "/" + key, target, prefix == null ? key : prefix + separator + key);
					skip();
					char d = peek();
					// The cursor passes the delimiter before it is checked, so a missing one at
					// end of text reads as '\0' and fails below.
					pos++;
					if (d == '}')
						break;
					if (d != ',')
						throw error("Expected ',' or '}'.");
				}
			// True only when this object opened its own record; it is added after its members are
			// read, so an outer root record is listed after the records nested in it.
			if (target != record)
				results.add(target);
		}
		else if (c == '[')
		{
			pos++;
			skip();
			if (peek() == ']')
				pos++;
			else
				while (true)
				{
					// Items keep the array's path, record and name, so each scalar item becomes
					// one more value under the same name via add, and each object item at a root
					// path opens its own record.
					value(path, record, name);
					skip();
					char d = peek();
					pos++;
					if (d == ']')
						break;
					if (d != ',')
						throw error("Expected ',' or ']'.");
				}
		}
		else
		{
			String v;
			if (c == '"')
				v = string();
			else
			{
				int start = pos;
				// A bare literal runs to the next delimiter or whitespace; an empty one, as in
				// "[,]", fails the pattern below.
				while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0)
					pos++;
				v = text.substring(start, pos);
				if (v.equals("null"))
					v = null;
				else if (!v.equals("true") && !v.equals("false") && !v.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?"))
					throw error("Invalid JSON value '" + v + "'.");
			}
			// Scalars outside every root record have nowhere to go and are dropped; null is never
			// stored.
			if (record != null && name != null)
			{
				if (v != null && trim)
					v = v.trim();
				if (v == null || (skipEmpty && v.length() == 0))
					return;
				record.add(name, v);
			}
		}
	}

	private char peek()
	{
		return pos < text.length() ? text.charAt(pos) : '\0';
	}

	private void skip()
	{
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private String string() throws ProtocolException
	{
		StringBuilder sb = new StringBuilder();
		// Steps over the opening quote, which the caller has already seen.
		pos++;
		while (true)
		{
			if (pos >= text.length())
				throw error("Unterminated string.");
			char c = text.charAt(pos++);
			if (c == '"')
				return sb.toString();
			if (c != '\\')
			{
				sb.append(c);
				continue;
			}
			char e = text.charAt(pos++);
			switch (e)
			{
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
					pos += 4;
					break;
				// Any other escaped character, such as a quote or backslash, is appended as it is.
				default: sb.append(e);
			}
		}
	}
}
