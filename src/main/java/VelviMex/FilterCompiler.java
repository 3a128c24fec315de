/*
 * Splits a filter expression into comparisons that can be sent to a GraphQL-style service as
 * arguments and those that must be evaluated locally. splitCondition walks AND trees. A comparison
 * is pushed down when its column's "other:filter" property names a filter for the operator; it
 * then flows through bindValue, emitVariable, emitValue, emitLookup and emitField, which write
 * either a JSON variable plus a "$name" argument or an inline argument. Pushed-down comparisons
 * are recorded in conditionMap and everything else goes to unhandled; moveUnmatched can later move
 * recorded comparisons back. The writers and name map must be set through the setters before
 * splitting, or nothing is written.
 */
package VelviMex;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class FilterCompiler
{
	protected final FieldCollector context;
	// Map of all conditions that could be handled
	protected HashMap<Criterion, ColumnDefinition2> conditionMap = new HashMap<Criterion,
		ColumnDefinition2>();
	/**
	 * Filled by registerVariable with comparisons that carry a parameter or an IN list, each keyed
	 * to the column on its left side.
	 */
	protected HashMap<Criterion, ColumnDefinition2> indexedMap = new HashMap<Criterion,
		ColumnDefinition2>();
	/**
	 * Holds the value found by lookupValue for each comparison registered in indexedMap.
	 */
	protected Hashtable<Object, Object> valueMap = new Hashtable<Object, Object>();
	/**
	 * Expressions left for local evaluation, in the order they were met.
	 */
	protected ArrayList<Object> unhandled = new ArrayList<Object>();
	/**
	 * Maps a depth number to the query path that arguments are attached to.
	 */
	protected Hashtable<Integer, String> nameMap;
	protected Hashtable<ColumnDefinition2, String> pathNames;
	/**
	 * When true, values are written as JSON variables; when false, they are written inline in the
	 * query arguments.
	 */
	protected boolean jsonMode = true;
	protected GraphQLQueryBuilder variableWriter;
	protected JsonWriter jsonWriter;
	
	public FilterCompiler(FieldCollector context)
		throws ProtocolException
	{
		this.context = context;
	}
	
	/**
	 * Only AND nodes are descended. An AndFilter with another operator is passed to addCondition,
	 * while negations and other expression kinds go to unhandled. Example: for (a = 1 AND b LIKE
	 * 'x%'), a = 1 is pushed down when column a has a filter for EQUAL, and the LIKE stays in
	 * unhandled if b has none.
	 */
	public void splitCondition(Expression expr, boolean not)
		 throws ProtocolException
	{
		if(expr instanceof AndFilter)
		{
			AndFilter fexpr = (AndFilter)expr;
			if(fexpr.getOperator() == FilterOperator.And)
			{
				splitCondition(fexpr.getLeft(), not);
				splitCondition(fexpr.getRight(), not);
			}
			else
			{
				addCondition(expr);
			}
		}
		else if(expr instanceof NotPredicate)
		{
			// A negated condition is not pushed down; it stays for local evaluation.
			this.unhandled.add(expr);
		}
		else if(expr instanceof ComparisonPredicate)
		{
			ComparisonPredicate cexpr = (ComparisonPredicate)expr;
			// Runs before resolution, so parameter and IN-list comparisons are registered even
			// when they end up unhandled.
			registerVariable(cexpr);
			ResolvedOperand argResult = new ResolvedOperand();
			ResolvedOperand valueResult = new ResolvedOperand();
			Operator op = cexpr.getOperator();
			boolean handled = false;
			try
			{
				// Fills argResult with the column and valueResult with the value or values; an
				// exception is treated like a false result.
				handled = Names.resolveComparison(cexpr, argResult, valueResult, this.context, op, null);
			}
			catch(Exception ex)
			{
				// an unresolvable comparison stays unhandled
			}
			// The comparison needs both a successful resolution and a filter name for its
			// operator; otherwise it stays local.
			if(!handled || StringUtils.isNullOrEmpty(matchFilter(argResult.getColumn(), op)))
			{
				this.unhandled.add(expr);
			}
			else
			{
				bindValue(cexpr, argResult, valueResult, op);
			}
		}
		else
		{
			this.unhandled.add(expr);
		}
	}
	
	/**
	 * Flattens nested AND nodes; every leaf, and any AndFilter with another operator, is added to
	 * unhandled, so nothing here is pushed down.
	 */
	public void addCondition(Expression expr)
	{
		if(expr instanceof AndFilter)
		{
			if(((AndFilter)expr).getOperator() == FilterOperator.And)
			{
				addCondition(((AndFilter)expr).getLeft());
				addCondition(((AndFilter)expr).getRight());
			}
			else
			{
				this.unhandled.add(expr);
			}
		}
		else if(expr instanceof NotPredicate)
		{
			this.unhandled.add(expr);
		}
		else
		{
			this.unhandled.add(expr);
		}
	}
	
	/**
	 * Registers only comparisons whose right side is a parameter, or an IN with an expression
	 * list; all other comparisons return at once.
	 */
	protected void registerVariable(ComparisonPredicate cexpr)
		 throws ProtocolException
	{
		boolean hasVar = false;
		if((cexpr instanceof ParameterComparison) ||
			 (cexpr.getOperator() == Operator.IN &&
					(cexpr.getRight() instanceof ExpressionList)))
		{
			hasVar = true;
		}
		if(!hasVar)
		{
			return;
		}
		Expression oper = cexpr.getLeft();
		if(oper instanceof ColumnRef)
		{
			ColumnRef fexpr = (ColumnRef)oper;
			ColumnDefinition2 tableDef = Names.findColumn(fexpr.getTableName(), fexpr.getColumnName(),
				this.context);
			if(tableDef != null)
			{
				// The comparison enters indexedMap and valueMap only when lookupValue returns a
				// value.
				Object o = lookupValue(cexpr, tableDef);
				if(o != null)
				{
					this.indexedMap.put((Criterion)cexpr, tableDef);
					this.valueMap.put(cexpr, o);
				}
			}
		}
		else if(oper instanceof ExpressionList)
		{
			// pos counts every item in the list, column or not, so only the first item reuses
			// cexpr.
			int pos = 0;
			for(Expression subOper: ((ExpressionList)oper).getItems())
			{
				if(subOper instanceof ColumnRef)
				{
					ColumnRef fexpr = (ColumnRef)subOper;
					ColumnDefinition2 tableDef = Names.findColumn(fexpr.getTableName(),
						fexpr.getColumnName(), this.context);
					if(tableDef != null)
					{
						// Columns after the first are keyed by a clone of the comparison rather
						// than the comparison itself.
						ComparisonPredicate cexprInd = (pos == 0) ? cexpr :
							(ComparisonPredicate)cexpr.clone();
						this.indexedMap.put((Criterion)cexprInd, tableDef);
					}
				}
				pos++;
			}
		}
	}
	
	protected Object lookupValue(ComparisonPredicate cexpr, ColumnDefinition2 def)
		 throws ProtocolException
	{
		return null;
	}
	
	/**
	 * A value list from valueResult takes precedence over the single value.
	 */
	public void bindValue(ComparisonPredicate cexpr, ResolvedOperand argResult,
		ResolvedOperand valueResult, Operator op)
		 throws ProtocolException
	{
		String value1 = valueResult.getValue();
		List<String> values = valueResult.getValues();
		// date and time values (type 93) are sent in a fixed format
		if(argResult.getColumn() != null && argResult.getColumn().getDataType() == 93)
		{
			// For columns of data type 93, every value is parsed and rewritten in UTC in the fixed
			// format, whether there is one value or a list.
			if(values != null)
			{
				List<String> tmp = new ArrayList<String>();
				
				for(int i = 0;i < values.size();i++)
				{
					tmp.add(DateTimeValue.parse(values.get(i), false, true).toUtc()
						.format("yyyy-MM-dd'T'HH:mm:ss.fffZ"));
				}
				values = tmp;
			}
			else
			{
				value1 = DateTimeValue.parse(valueResult.getValue(), false, true).toUtc()
					.format("yyyy-MM-dd'T'HH:mm:ss.fffZ");
			}
		}
		emitVariable(cexpr, argResult.column, op, value1, values);
	}
	
	/**
	 * Moves every recorded condition whose key is not in found (all of them when found is null)
	 * back to unhandled. Keys are collected first and removed in a second loop, so conditionMap is
	 * not changed while it is being enumerated.
	 */
	public void moveUnmatched(HashMap<Criterion, ColumnDefinition2> found)
	{
		HashMap<Criterion, ColumnDefinition2> moved = new HashMap<Criterion,
			ColumnDefinition2>();
		for(Enumeration<Criterion> e = StringUtils.keys(this.conditionMap); e
			.hasMoreElements();)
		{
			Criterion key = e.nextElement();
			ColumnDefinition2 ca = this.conditionMap.get(key);
			if(found != null && found.containsKey(key))
			{
				continue;
			}
			moved.put(key, ca);
		}
		for(Enumeration<Criterion> e = StringUtils.keys(moved); e
			.hasMoreElements();)
		{
			ComparisonPredicate key = e.nextElement();
			this.conditionMap.remove(key);
			this.unhandled.add(key);
		}
	}
	
	protected void emitVariable(ComparisonPredicate cexpr, ColumnDefinition2 cd, Operator op, String value, List<String> values)
		 throws ProtocolException
	{
		String myFilter = matchFilter(cd, op);
		emitValue(cexpr, cd, myFilter, null, value, values);
	}
	
	/**
	 * Records the comparison in conditionMap whenever cd is present, even if "other:skipArgument"
	 * then stops it from being written, so a skipped comparison still counts as handled.
	 */
	protected void emitValue(ComparisonPredicate cexpr, ColumnDefinition2 cd, String myFilter,
		String argList, String value, List<String> values)
		 throws ProtocolException
	{
		String myName = "";
		String depth = "";
		boolean skip = false;
		int valType = JsonFormat.DEFAULT_TYPE;
		if(cd != null)
		{
			myName = cd.getName();
			skip = StringUtils.toBoolean(cd.getProperty("other:skipArgument"), false);
			depth = cd.getProperty("other:depth");
			// An explicit argList wins over the column's "other:argumentType"; emitVariable passes
			// null, so the property is used on that path.
			argList = StringUtils.firstNonEmpty(argList, cd.getProperty(
				"other:argumentType"));
			valType = Names.toValueType(cd.getDataType(), JsonFormat.DEFAULT_TYPE);
			this.conditionMap.put((Criterion)cexpr, cd);
		}
		if(skip)
		{
			return;
		}
		emitLookup(cd, myFilter, argList, value, values, myName, depth,
			valType);
	}
	
	/** A comparison on a column marked other:skipArgument is handled without being sent (as in emitValue). */
	protected boolean isSkippable(Criterion cexpr)
		 throws ProtocolException
	{
		ColumnDefinition2 cd = this.context.resolve(cexpr.getKey());
		return cd != null && StringUtils.toBoolean(cd.getProperty("other:skipArgument"), false);
	}
	
	protected void emitLookup(ColumnDefinition2 cd, String myFilter,
		String argList, String value, List<String> values,
		String myName, String depth, int valType)
		 throws ProtocolException
	{
		// Without a name map nothing is written, although emitValue has already recorded the
		// condition.
		if(this.nameMap == null)
		{
			return;
		}

		// The "other:depth" property selects the path, with nameMap.size() as the fallback key.
		// Example: a map with keys 0 and 1 and no depth looks up key 2.
		String path = this.nameMap.get(StringUtils.toInt(depth, this.nameMap
			.size()));

		if(this.pathNames != null && cd != null)
		{
			// A non-empty per-column entry in pathNames overrides the depth-based path.
			path = StringUtils.firstNonEmpty(this.pathNames.get(cd),
				path);
		}
		emitField(cd, path, myFilter, argList, value, values, myName,
			depth, valType);
	}
	
	protected void emitField(ColumnDefinition2 cd, String deepField,
		String myFilter, String argList, String value, List<String> values,
		String myName, String depth, int valType)
		 throws ProtocolException
	{
		// Both writers must be set; otherwise nothing is emitted.
		if(this.variableWriter == null || this.jsonWriter == null)
		{
			return;
		}
		if(this.jsonMode)
		{
			String argPath = "";

			// The variable name joins the column name and filter with "_", so "status" and "eq"
			// give "status_eq"; it is just the filter name when the column has no name.
			String anonArg = StringUtils.isNullOrEmpty(myName) ? myFilter
				: (myName + "_" + myFilter);
			String argName2 = anonArg;
			if(cd != null)
			{
				String inArgPath = cd.getProperty("other:inputPath");
				if(!StringUtils.isNullOrEmpty(inArgPath))
				{
					// the value goes below the given path of the variable
					argName2 = myFilter;
					argPath = inArgPath;
				}
			}
			// Example: without inputPath, column "status" with filter "eq" writes under
			// "/json/variables/status_eq"; with inputPath "where/id", the value goes under
			// "/json/variables/eq/where/id".
			String baseVariablePath = "/json/variables/" + argName2;
			if(!StringUtils.isNullOrEmpty(argPath))
			{
				baseVariablePath += "/" + argPath;
			}
			// Declares the variable with its argument type.
			this.variableWriter.addArgument("/", "$" + argName2, argList );
			// DeepField is the current path to add the argument to.
			this.variableWriter.addArgument(deepField, myFilter, "$" + argName2);
			// Check for a defined type for the values.
			String argType = cd == null ? "" : cd.getProperty("other:argListOfType");
			// "other:argListOfType" overrides the value type derived from the column's data type.
			if(!StringUtils.isNullOrEmpty(argType))
			{
				valType = Names.parseValueType(argType, JsonFormat.DEFAULT_TYPE);
			}
			if(values != null)
			{
				// A list is written element by element at indexed paths such as ".../status_eq[0]"
				// and ".../status_eq[1]".
				for(int i = 0;i < values.size();i++)
				{
					this.jsonWriter.setValue(baseVariablePath + "[" + i + "]", values
						.get(i), valType);
				}
			}
			else
			{
				this.jsonWriter.setValue(baseVariablePath, value, valType);
			}
		}
		else
		{
			// Generate inline arguments
			boolean isString = isStringType(argList);
			// Non-string values, and lists of them, are written without quotes.
			String stringValue = value;
			if(values != null)
			{
				// Example: the values 1 and 2 give [1,2] for an Int type, and ["1","2"] for String
				// or ID.
				if(isString)
				{
					StringBuilder list = new StringBuilder("[");
					for(int i = 0;i < values.size();i++)
					{
						if(i > 0)
						{
							list.append(',');
						}
						list.append(quoteString(values.get(i)));
					}
					list.append(']');
					stringValue = list.toString();
				}
				else
				{
					stringValue = "[" + StringUtils.join(",", values) + "]";
				}
			}
			else
			{
				if(isString)
				{
					stringValue = quoteString(value);
				}
			}
			// field path
			String inArgPath = myFilter;
			if(cd != null)
			{
				String inArgPath2 = cd.getProperty("other:inputPath");
				if(!StringUtils.isNullOrEmpty(inArgPath2))
				{
					// The inline argument path nests the column's "other:inputPath" under the
					// filter name.
					inArgPath = BaseQueryBuilder.joinPaths(myFilter, inArgPath2);
				}
			}
			this.variableWriter.addArgument(deepField, inArgPath, stringValue);
		}
		return;
	}
	
	private static String quoteString(String value)
	{
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length() + 2);
		sb.append('"');
		for(int i = 0;i < text.length();i++)
		{
			char c = text.charAt(i);
			switch(c)
			{
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '\b': sb.append("\\b"); break;
				case '\f': sb.append("\\f"); break;
				default:
					if(c < 0x20)
					{
						sb.append(String.format("\\u%04x", (int)c));
					}
					else
					{
						sb.append(c);
					}
			}
		}
		sb.append('"');
		return sb.toString();
	}
	
	protected boolean isStringType(String type)
	{
		// a list or non-null type (e.g. [ID!]!) by the type of its items
		type = StringUtils.replaceAll(type, "[\\[\\]!]", "");
		// Only the String and ID types count as strings, and only those are quoted in inline
		// arguments.
		boolean isString = StringUtils.equalsText(type, "String", true) ||
			StringUtils.equalsText(type, "ID", true);
		return isString;
	}
	
	/**
	 * The "other:filter" property is a ";"-separated list of name:operator entries. The method
	 * returns the name of the first entry whose operator part Names.matchesOperator accepts for
	 * op, or null when nothing matches or the property is empty. Example: for "a:x;b:y", "a:x" is
	 * tried before "b:y", and "b" is returned if only y matches op.
	 */
	public static String matchFilter(ColumnDefinition2 cd, Operator op)
	{
		String result = null;
		if(!StringUtils.isNullOrEmpty(cd.getProperty("other:filter")))
		{
			String[] filters = StringUtils.split(cd.getProperty("other:filter"),
				";");
			for(String filter: filters)
			{
				String[] parts = StringUtils.split(filter, ":");
				String filterName = parts[0];
				if(Names.matchesOperator(parts[1], op))
				{
					return filterName;
				}
			}
		}
		return result;
	}
	
	public void setNameMap(Hashtable<Integer, String> nameMap)
	{
		this.nameMap = nameMap;
	}
	
	public void setPathNames(Hashtable<ColumnDefinition2,
		String> pathNames)
	{
		this.pathNames = pathNames;
	}
	
	public void setVariableWriter(GraphQLQueryBuilder variableWriter)
	{
		this.variableWriter = variableWriter;
	}
	
	public void setJsonWriter(JsonWriter jsonWriter)
	{
		this.jsonWriter = jsonWriter;
	}
	
	public void setJsonMode(boolean jsonMode)
	{
		this.jsonMode = jsonMode;
	}
	
	/**
	 * Returns the live map, so callers see and can change the compiler's own state; the other
	 * getters below behave the same way.
	 */
	public HashMap<Criterion, ColumnDefinition2> getConditions()
	{
		return this.conditionMap;
	}
	
	public HashMap<Criterion, ColumnDefinition2> getIndexed()
	{
		return this.indexedMap;
	}
	
	public ArrayList<Object> getUnhandled()
	{
		return this.unhandled;
	}
	
	public Hashtable<Object, Object> getValues()
	{
		return this.valueMap;
	}
}
