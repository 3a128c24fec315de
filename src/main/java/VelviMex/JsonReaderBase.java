package VelviMex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Reads a JSON response into rows. The document is "/json" and a member adds its name to the
 * path ("/json/data/orders/edges/node"); the items of an array have the array's path. A row
 * begins at each element found at one of the row paths (setPaths, setRepeatElement), and the
 * plain values whose paths the column map names become its columns. A row also takes the values
 * of the rows it lies in and of the document outside any row; a row that holds other rows is not
 * given by itself. The rows go to the pipeline's sink once the document is read. Subclasses
 * follow the elements through startElement/endElement and add values through output.
 */
public class JsonReaderBase
{
	protected final ExecutionContext context;
	/** The path of the element being read. */
	protected StringBuilder elementPath = new StringBuilder();
	/** One token for each open element: "{" object, "[" array, "" plain value; the last is the current one. */
	protected List<String> tokenStack = new ArrayList<String>();
	/** Whether the element being started is an item of an array. */
	protected boolean inArrayElement;
	/** An error met in an element callback; it is thrown once the document is read. */
	protected ProtocolException pendingError;
	/** The values of the rows being read. */
	protected final Output output = new Output();

	private final Vector<String> rowPaths = new Vector<String>();
	private Hashtable<String, String> columnMap;
	private boolean failOnError = true;
	private boolean skipEmpty = true;
	private boolean caseInsensitive = true;
	private boolean streaming;
	private OrganizationHierarchyFormatter formatter = OrganizationHierarchyFormatter.DEFAULT;
	private ResultPipeline pipeline;
	private ResultFilter filter;
	private ResponseErrorParser errorParser;

	/** The open rows, outermost first; loose holds the values outside every row. */
	private final Vector<Frame> frames = new Vector<Frame>();
	private JsonRecord loose = new JsonRecord();
	private final Vector<JsonRecord> rows = new Vector<JsonRecord>();
	/** The rows of parents without child rows: they take no values of the rows they lie in but paging values. */
	private final java.util.Set<JsonRecord> pagingRows = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<JsonRecord, Boolean>());
	private String text;
	private int pos;

	private static class Frame
	{
		final int depth;
		final JsonRecord values = new JsonRecord();
		/** The rows read inside the frame; the values the frame reads after them are added when it closes. */
		final ArrayList<JsonRecord> rows = new ArrayList<JsonRecord>();
		boolean hasRows;

		Frame(int depth)
		{
			this.depth = depth;
		}
	}

	/**
	 * The row values as the reader fills them.
	 */
	public class Output
	{
		/** The path of the element being read. */
		public String getPath()
		{
			return elementPath.toString();
		}

		/** Adds a value under the name to the innermost open row (else to the values outside rows). */
		public void addValue(String path, String name, String value) throws ProtocolException
		{
			// Values go to the innermost open row, or to loose when no row is open.
			JsonRecord target = frames.isEmpty() ? loose : frames.lastElement().values;
			String[] keys = target.getKeys();
			String previous = null;
			// A name met again, in any case, is combined with the earlier value through the
			// formatter. JsonRecord matches names ignoring case, so put replaces that entry.
			for (String key : keys)
				if (key.equalsIgnoreCase(name))
					previous = target.get(key);
			target.put(name, formatter.append(previous, value));
		}
	}

	public JsonReaderBase(ExecutionContext context)
	{
		this.context = context;
	}

	/** The columns: path of a plain value -> column name (inline-fragment segments, never in the JSON, left out). */
	public void setColumnMap(Hashtable<String, String> pathToColumn)
	{
		// Keys are stored without fragment segments so they match the paths read: "/json/a/... on
		// X/b" becomes "/json/a/b".
		columnMap = pathToColumn == null ? null : new Hashtable<String, String>();
		if (pathToColumn != null)
			for (String path : pathToColumn.keySet())
				columnMap.put(String.join("/", JsonPaths.withoutFragments(path)), pathToColumn.get(path));
	}

	public void setCopyFields(Hashtable pathToColumn)
	{
		setColumnMap(pathToColumn);
	}

	/** The row paths. */
	public void setPaths(ArrayList<String> paths)
	{
		rowPaths.clear();
		addPaths(paths);
	}

	public void addPaths(ArrayList<String> paths)
	{
		if (paths != null)
			for (String path : paths)
				rowPaths.add(trimSlash(path));
	}

	/** One row path. */
	public void setRepeatElement(String path)
	{
		rowPaths.clear();
		rowPaths.add(trimSlash(path));
	}

	/**
	 * The root of each document (a JSON line of a bulk result): a row around the row paths, whose
	 * values (the line's __lineNumber) reach the rows under it; a document without them is one row.
	 */
	public void setRootPath(String path)
	{
		// Unlike setPaths and setRepeatElement, this adds to the row paths, so it must be called
		// after them.
		rowPaths.add(trimSlash(path));
	}

	/** Whether an error in the response (or a malformed document) is thrown; otherwise the rows read are kept. */
	public void setFailOnError(boolean failOnError)
	{
		this.failOnError = failOnError;
	}

	public void setStrict(boolean strict)
	{
		setFailOnError(strict);
	}

	/** Whether empty text values are left out of the rows. */
	public void setSkipEmpty(boolean skipEmpty)
	{
		this.skipEmpty = skipEmpty;
	}

	public void setCaseInsensitive(boolean caseInsensitive)
	{
		this.caseInsensitive = caseInsensitive;
	}

	/** Set by readers that hand rows on while reading; rows here go on when the document ends either way. */
	public void setStreaming(boolean streaming)
	{
		this.streaming = streaming;
	}

	public void setFormatter(OrganizationHierarchyFormatter formatter)
	{
		this.formatter = formatter;
	}

	public void setPipeline(ResultPipeline pipeline)
	{
		this.pipeline = pipeline;
	}

	/** No sink of the reader's own: the rows go to the operation's record handler. */
	public static final ReaderOptions DEFAULT_OPTIONS = null;

	public void setOptions(ReaderOptions options)
	{
		setPipeline(options == null ? null : new ResultPipeline(options));
	}

	/** The rows go through the chain (none: as the options say). */
	public void setFormat(ResponseFormat format)
	{
		if (format != null)
			setPipeline(new ResultPipeline(format));
	}

	/** The form of the body: one JSON document (the default) or JSON lines. */
	public void setFormat(ReaderFormat format)
	{
		jsonLines = format == ReaderFormat.JSONL;
	}

	/** The form of the body by name: "jsonl" reads JSON lines, anything else one document. */
	public void setFormat(String format)
	{
		setFormat("jsonl".equalsIgnoreCase(format) ? ReaderFormat.JSONL : ReaderFormat.JSON);
	}

	private boolean jsonLines;

	private RecordHandler rowHandler;
	private boolean discardOutput;

	/** The rows go to the handler as they are read, the operation's own handler untouched (null: as the pipeline says). */
	public void setRowHandler(RecordHandler handler)
	{
		rowHandler = handler;
	}

	/** Whether rows that no row handler takes are dropped instead of going to the operation's output. */
	public void setDiscardOutput(boolean discard)
	{
		discardOutput = discard;
	}

	/** A lenient reader lets mapped values be missing; this reader never requires one. */
	public void setLenient(boolean lenient)
	{
	}

	public void setFilter(ResultFilter filter)
	{
		this.filter = filter;
	}

	ResultFilter getFilter()
	{
		return filter;
	}

	/** The parser that collects the errors of the response; it also listens to the body. */
	public void setErrorParser(ResponseErrorParser errorParser)
	{
		this.errorParser = errorParser;
		// This replaces any filter set before. A later setFilter replaces the parser as filter,
		// while finish still asks the parser for errors.
		this.filter = errorParser;
	}

	/** Called when an element begins; elementPath and tokenStack already hold it. */
	public void startElement(String name)
	{
	}

	/** Called when an element ends, before it leaves elementPath and tokenStack. */
	public void endElement(String name)
	{
	}

	/**
	 * Reads a response body and hands the rows to the pipeline's sink; throws the error of the
	 * response when the reader fails on errors.
	 */
	public void read(String body) throws ProtocolException
	{
		// JSON lines: each line is a document of its own (the result file of a bulk operation)
		for (String document : jsonLines && body != null ? body.split("\r?\n") : new String[] { body })
		{
			// A null body reads as empty text: no rows, but deliver still runs. loose is reset for
			// each line, so values outside rows never reach the rows of another line.
			text = document == null ? "" : document;
			pos = 0;
			loose = new JsonRecord();
			try
			{
				skip();
				if (pos < text.length())
					element("json", false);
			}
			catch (ProtocolException e)
			{
				// Without failOnError the partial state is dropped, and the rows finished before
				// the error are still delivered.
				if (failOnError)
					throw e;
				elementPath.setLength(0);
				tokenStack.clear();
				frames.clear();
			}
			deliver();
		}
		// Errors met in callbacks or reported in the response are thrown only after all rows are
		// delivered.
		finish();
	}

	/** Throws the error met while reading, if any (once). */
	public void finish() throws ProtocolException
	{
		ProtocolException e = pendingError;
		pendingError = null;
		if (e != null)
			throw e;
		if (failOnError && errorParser != null)
		{
			e = errorParser.buildFirstError();
			if (e != null)
				throw e;
		}
	}

	public void close()
	{
		frames.clear();
		rows.clear();
		loose = new JsonRecord();
	}

	private static final String COST_PATH = "/json/extensions/cost/";

	private static String trimSlash(String path)
	{
		return path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
	}

	private boolean isRowPath(String path)
	{
		for (String rowPath : rowPaths)
			if (caseInsensitive ? JsonPaths.matches(path, rowPath) : path.equals(rowPath))
				return true;
		return false;
	}

	/** Whether a row path lies below the path (the path is a parent level, e.g. the orders of their line items). */
	private boolean isParentPath(String path)
	{
		String[] parent = JsonPaths.withoutFragments(path);
		for (String rowPath : rowPaths)
		{
			String[] child = JsonPaths.withoutFragments(rowPath);
			// E.g. row path "/json/orders/edges/node/lineItems/edges/node": its first five
			// segments (empty, json, orders, edges, node) match "/json/orders/edges/node", so that
			// path is a parent.
			if (child.length > parent.length && JsonPaths.matches(path, String.join("/", java.util.Arrays.copyOf(child, parent.length))))
				return true;
		}
		return false;
	}

	private String columnOf(String path)
	{
		// Without a column map every value path becomes its own column name.
		if (columnMap == null)
			return path;
		String column = columnMap.get(path);
		// An exact match is tried first; the case-insensitive scan returns the first key it finds.
		if (column == null && caseInsensitive)
			for (String key : columnMap.keySet())
				if (key.equalsIgnoreCase(path))
					return columnMap.get(key);
		return column;
	}

	/** Reads one element (member value or array item) named name. */
	private void element(String name, boolean item) throws ProtocolException
	{
		skip();
		if (pos >= text.length())
			throw error("Unexpected end of the JSON text.");
		char c = text.charAt(pos);
		// The saved length restores elementPath on return. Array items add no segment, so they
		// have the array's path.
		int pathLength = elementPath.length();
		if (!item)
			elementPath.append('/').append(name);
		tokenStack.add(c == '{' ? "{" : c == '[' ? "[" : "");
		inArrayElement = item;
		String path = elementPath.toString();
		// An array is never a row; its object items, at the same path, can be.
		boolean row = c != '[' && isRowPath(path);
		if (row)
		{
			// The enclosing row now holds rows and will not be given by itself.
			if (!frames.isEmpty())
				frames.lastElement().hasRows = true;
			frames.add(new Frame(tokenStack.size()));
		}
		if (filter != null)
			filter.onBodyStart(elementPath);
		startElement(name);
		if (c == '{')
		{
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
					element(key, false);
					skip();
					char d = peek();
					pos++;
					if (d == '}')
						break;
					if (d != ',')
						throw error("Expected ',' or '}'.");
				}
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
					element(name, true);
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
			plainValue(path);
		endElement(name);
		if (row)
		{
			Frame frame = frames.remove(frames.size() - 1);
			// A row without inner rows gets a copy of its values. The copy is listed in every open
			// frame, so their later values can fill it, and added to rows.
			if (!frame.hasRows)
			{
				JsonRecord values = new JsonRecord();
				copyValues(frame.values, values);
				// a parent (a row path with deeper row paths below it) with no child rows keeps only
				// its paging values: the page is followed, but it gives no row of the table
				if (isParentPath(path))
				{
					for (String key : values.getKeys())
						if (!PageSizeProcessor.isPagingValue(key))
							values.clear(key);
					// Outer frames closing later will give this row only paging values.
					pagingRows.add(values);
				}
				for (Frame open : frames)
					open.rows.add(values);
				rows.add(values);
			}
			else
			{
				// the frame's values go to its rows once it is read, so values after the rows (an
				// edge's cursor, a page's pageInfo) reach them too; the values of inner frames win
				for (JsonRecord inner : frame.rows)
					for (String key : frame.values.getKeys())
						if (inner.count(key) == 0 && (!pagingRows.contains(inner) || PageSizeProcessor.isPagingValue(key)))
							inner.put(key, frame.values.get(key));
			}
		}
		// These pops do not run when an exception leaves element(), which is why read() resets
		// elementPath and tokenStack on error.
		tokenStack.remove(tokenStack.size() - 1);
		elementPath.setLength(pathLength);
	}

	private void plainValue(String path) throws ProtocolException
	{
		String value;
		char c = peek();
		if (c == '"')
			value = string();
		else
		{
			int start = pos;
			while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0)
				pos++;
			value = text.substring(start, pos);
			// A missing bare value (as in "a":,) is an error. A null is dropped before the filter
			// or the columns see it.
			if (value.isEmpty())
				throw error("Expected a value.");
			if (value.equals("null"))
				value = null;
		}
		if (value == null)
			return;
		// The filter sees empty strings too, because skipEmpty is applied after it.
		if (filter != null)
			filter.onBodyEnd(elementPath, value);
		if (skipEmpty && value.isEmpty())
			return;
		// the cost figures of the answer go to the context under the names the code maps them to
		// (e.g. extensions.cost.throttlestatus.currentlyavailable), where the throttle rule reads them
		if (path.regionMatches(true, 0, COST_PATH, 0, COST_PATH.length()))
			context.put(path.substring(COST_PATH.length() - 16).replace('/', '.').toLowerCase(), value);
		String column = columnOf(path);
		if (column != null)
			output.addValue(path, column, value);
	}

	/** Copies the values into the target; inner rows are copied last, so their values win. */
	private static void copyValues(JsonRecord from, JsonRecord to) throws ProtocolException
	{
		// get gives the first value only, so a name with several values keeps just its first.
		for (String key : from.getKeys())
			to.put(key, from.get(key));
	}

	/** Hands the rows read to the sink, each with the values read outside every row. */
	private void deliver() throws ProtocolException
	{
		pagingRows.clear();
		// With a row handler, each row gets a fresh output record and the header goes only before
		// the first row. With discardOutput and no handler, the rows are dropped.
		if (rowHandler != null || discardOutput)
		{
			for (int i = 0; rowHandler != null && i < rows.size(); i++)
			{
				ValueMap out = context.getOutputMap();
				// Outside values are put first, so a row's own values overwrite them.
				for (String key : loose.getKeys())
					out.put(key, loose.get(key));
				for (String key : rows.get(i).getKeys())
					out.put(key, rows.get(i).get(key));
				if (i == 0)
					rowHandler.handleHeader(new QueryContext2(context));
				rowHandler.handleRecord((OperationContext) context);
				context.output = new JsonRecord();
			}
			rows.clear();
			return;
		}
		Object sink = pipeline == null ? null : pipeline.getSink();
		// The sink stands in as record handler only during delivery. The finally block restores
		// the previous handler even when pushOutput throws.
		RecordHandler saved = context.recordHandler;
		if (sink instanceof RecordHandler)
			context.setRecordHandler((RecordHandler) sink);
		try
		{
			for (JsonRecord row : rows)
			{
				ValueMap out = context.getOutputMap();
				for (String key : loose.getKeys())
					out.put(key, loose.get(key));
				for (String key : row.getKeys())
					out.put(key, row.get(key));
				context.pushOutput();
			}
		}
		finally
		{
			rows.clear();
			if (sink instanceof RecordHandler)
				context.setRecordHandler(saved);
		}
	}

	private ProtocolException error(String message)
	{
		return new ProtocolException("json", message + " (at " + pos + ")");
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
		pos++;
		while (pos < text.length())
		{
			char c = text.charAt(pos++);
			if (c == '"')
				return sb.toString();
			if (c != '\\')
			{
				sb.append(c);
				continue;
			}
			// A backslash at the end of the text falls through to the unterminated-string error.
			if (pos >= text.length())
				break;
			char e = text.charAt(pos++);
			switch (e)
			{
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					if (pos + 4 > text.length())
						throw error("Bad \\u escape.");
					sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
					pos += 4;
					break;
				default: sb.append(e);
			}
		}
		throw error("Unterminated string.");
	}
}
