/*
 * Compiles parsed expressions into executor trees. Compiler.convert dispatches on the expression's
 * class and recurses into the operands, so each executor holds already compiled children and
 * evaluates them for each row through execute(context, row). Constants become a ConstantValue
 * through constant, which picks the narrowest of Integer, Long or BigDecimal for a number. AND and
 * OR follow three-valued logic, comparisons go through the session's Formatter, and sub-queries
 * are run by the engine that the context holds under the attribute "engine". An expression of any
 * class not handled here throws.
 */
package VelviMex;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The expression compiler: {@link #DEFAULT} turns a parsed expression into a tree of executors
 * ({@link QueryExecutor}) that the session evaluates row by row.
 */
class ValueConverters
{
	public static final ValueConverter DEFAULT = new Compiler();

	private static final class Compiler implements ValueConverter
	{
		@Override
		public QueryExecutor convert(Expression e) throws Exception
		{
			if (e == null)
				return null;
			// An expression that reports a constant is folded to that constant at compile time;
			// parameters are kept out of the folding even when they report one.
			if (e instanceof Literal || (e.isConstant() && !(e instanceof ParameterExpression)))
				return constant(e.getConstant());
			// A keyword is kept as its text, with the same type code that constant gives to text.
			if (e instanceof Keyword)
				return new ConstantValue(((Keyword) e).getText(), 12);
			if (e instanceof ColumnRef)
				return new ColumnArgument((Expression2) e);
			if (e instanceof BinaryExpression)
			{
				BinaryExpression b = (BinaryExpression) e;
				return new ArithmeticExpression(convert(b.getLeft()), b.getOperator(), convert(b.getRight()));
			}
			if (e instanceof NotPredicate)
				return new NotFunction(convert(((NotPredicate) e).getOperand()));
			if (e instanceof AndFilter)
			{
				AndFilter f = (AndFilter) e;
				return new LogicalExpression(convert(f.getLeft()), f.getOperator(), convert(f.getRight()));
			}
			if (e instanceof ArgumentKey)
			{
				ArgumentKey k = (ArgumentKey) e;
				// IN (SELECT ...) takes the values of the query's rows
				boolean in = k.getOperator() == Operator.IN || k.getOperator() == Operator.NOT_IN;
				// For IN and NOT IN against a sub-query, the right side is a SubqueryValue with
				// list set, so the engine gives the values of the query's rows. Any other operator
				// compiles the sub-query through the SubqueryExpression branch below, as a single
				// value.
				return new Comparison(convert(k.getLeft()), k.getOperator(), in && k.getRight() instanceof SubqueryExpression ? new SubqueryValue((SubqueryExpression) k.getRight(), true) : convert(k.getRight()));
			}
			if (e instanceof SubqueryExpression)
				return new SubqueryValue((SubqueryExpression) e, false);
			if (e instanceof ExpressionList)
			{
				List<QueryExecutor> items = new ArrayList<QueryExecutor>();
				for (Expression item : ((ExpressionList) e).getItems())
					items.add(convert(item));
				return new ValueList(items);
			}
			if (e instanceof FunctionCall)
			{
				FunctionCall call = (FunctionCall) e;
				List<QueryExecutor> args = new ArrayList<QueryExecutor>();
				for (Expression2 arg : call.getArguments())
					args.add(arg == null ? new ConstantValue(null, -99) : convert(arg));
				// The special names are matched without regard to case. The JSON lookup
				// upper-cases the name first, and any name not matched becomes an
				// AggregateFunction.
				if ("_ROW_NUMBER_".equalsIgnoreCase(call.getName()))
					return new RowNumberColumn(call, args);
				if ("MOD".equalsIgnoreCase(call.getName()))
					return new ModFunction(call, args);
				// the JSON functions parse the JSON of a column once per row (JsonFunction)
				if (Arrays.asList(JsonFunction.functionNames).contains(call.getName().toUpperCase()))
					return new JsonFunction(call, call.getName(), null, new ArgumentList2(args), null);
				return new AggregateFunction(call, call.getName(), args);
			}
			// Reached by any expression class not matched above.
			throw ErrorMapper.createException(ErrorCategory.SQL, "The expression '{0}' can't be evaluated.", new Object[] { e.toString() });
		}
	}

	/** The executor of a constant: numbers become Integer, Long or BigDecimal. */
	static QueryExecutor constant(Constant c) throws Exception
	{
		// A missing or null constant compiles to a null value.
		if (c == null || c.isNull())
			return new ConstantValue(null, -99);
		String text = c.getString();
		switch (c.getDataType())
		{
			case BOOLEAN:
				return new ConstantValue(Boolean.valueOf(ValueFormatter.toBoolean(text, false)), 16);
			case NUMBER:
			{
				BigDecimal d = new BigDecimal(text.trim());
				// A number without a point or exponent that fits a long becomes an Integer when it
				// also fits an int, else a Long: "42" gives Integer 42 and "3000000000" gives a
				// Long. longValueExact throws past the long range, and that case drops to the
				// BigDecimal.
				if (text.indexOf('.') < 0 && text.toLowerCase().indexOf('e') < 0)
				{
					try
					{
						long l = d.longValueExact();
						return l == (int) l ? new ConstantValue(Integer.valueOf((int) l), 4) : new ConstantValue(Long.valueOf(l), -5);
					}
					catch (ArithmeticException ex)
					{
					}
				}
				// Decimal and exponent forms, such as "1.50" or "1e3", stay BigDecimal with their
				// scale.
				return new ConstantValue(d, 3);
			}
			default:
				// Every other data type is kept as its text.
				return new ConstantValue(text, 12);
		}
	}

	/** A constant value. */
	static final class ConstantValue extends AbstractTypeSupport
	{
		private final Object value;
		private final int type;

		ConstantValue(Object value, int type)
		{
			this.value = value;
			this.type = type;
		}

		@Override
		public Object execute(AbstractSessionContext context, ExecutionOptions row)
		{
			return value;
		}

		@Override
		public ResultHandle prepare(AbstractSessionContext context)
		{
			// The handle's three further attributes are the first three entries that TypeResolver
			// gives for the type code, with no other inputs.
			int[] a = TypeResolver.getTypeAttributes(null, type, null, null, null, false);
			return new ResultHandle(type, a[0], a[1], a[2]);
		}

		@Override
		public boolean isReady()
		{
			return true;
		}
	}

	/** AND / OR in three-valued logic (null is unknown). */
	static final class LogicalExpression extends AbstractTypeSupport
	{
		private final QueryExecutor left;
		private final FilterOperator op;
		private final QueryExecutor right;

		LogicalExpression(QueryExecutor left, FilterOperator op, QueryExecutor right)
		{
			this.left = left;
			this.op = op;
			this.right = right;
		}

		@Override
		public Object execute(AbstractSessionContext context, ExecutionOptions row) throws Exception
		{
			Dialect d = context.getDialect();
			Object l = left.execute(context, row);
			// The left operand decides alone when it is non-null and differs from the operator's
			// identity: false for AND or true for OR returns at once, and the right is never
			// evaluated. Otherwise the right gets the same test. If neither decides, a null on
			// either side gives unknown (null). So AND of null and false gives false, and AND of
			// null and true gives null.
			boolean and = op == FilterOperator.And;
			if (l != null && d.toBoolean(l, false) != and)
				return Boolean.valueOf(!and);
			Object r = right.execute(context, row);
			if (r != null && d.toBoolean(r, false) != and)
				return Boolean.valueOf(!and);
			return l == null || r == null ? null : Boolean.valueOf(and);
		}

		@Override
		public ResultHandle prepare(AbstractSessionContext context)
		{
			return ResultHandle.DEFAULT;
		}

		@Override
		public boolean isReady() throws Exception
		{
			return left.isReady() && right.isReady();
		}
	}

	/** A comparison under an operator, evaluated by the session's {@link Formatter}. */
	static final class Comparison extends AbstractTypeSupport
	{
		private final QueryExecutor left;
		private final Operator op;
		private final QueryExecutor right;

		Comparison(QueryExecutor left, Operator op, QueryExecutor right)
		{
			this.left = left;
			this.op = op;
			this.right = right;
		}

		@Override
		public Object execute(AbstractSessionContext context, ExecutionOptions row) throws Exception
		{
			Object l = left.execute(context, row);
			// A comparison with no right side passes null as the right value.
			Object r = right == null ? null : right.execute(context, row);
			// LIKE matches a date's text
			return op == Operator.LIKE ? context.getFormatter().evaluate(l, r, op) : context.getFormatter().evaluate(dateValue(l), dateValue(r), op);
		}

		/** A date the engine computed (such as DATEADD's) in the form the Formatter compares as a date. */
		private static Object dateValue(Object v)
		{
			// java.sql.Date is tested first because it is also a java.util.Date. It becomes kind
			// 1, any other Date becomes kind 2, both with the same millisecond time, and other
			// values pass unchanged.
			if (v instanceof java.sql.Date)
				return new DateTimeValue(1, ((java.util.Date) v).getTime());
			return v instanceof java.util.Date ? new DateTimeValue(2, ((java.util.Date) v).getTime()) : v;
		}

		@Override
		public ResultHandle prepare(AbstractSessionContext context)
		{
			return ResultHandle.DEFAULT;
		}

		@Override
		public boolean isReady() throws Exception
		{
			// A comparison with no right side is ready once its left side is.
			return left.isReady() && (right == null || right.isReady());
		}
	}

	/** A sub-query used as a value, evaluated by the engine of the session (see {@link SelectEvaluator#subquery}). */
	static final class SubqueryValue extends AbstractTypeSupport
	{
		private final SubqueryExpression query;
		private final boolean list;

		SubqueryValue(SubqueryExpression query, boolean list)
		{
			this.query = query;
			this.list = list;
		}

		@Override
		public Object execute(AbstractSessionContext context, ExecutionOptions row) throws Exception
		{
			// The engine is looked up in the context's "engine" attribute on every execution. The
			// context must be a SessionEvaluator or the cast fails, and the list flag tells the
			// engine whether to give all row values or one value.
			return ((SelectEvaluator) context.getAttribute("engine")).subquery(query, (SessionEvaluator) context, row, list);
		}

		@Override
		public ResultHandle prepare(AbstractSessionContext context)
		{
			return ResultHandle.DEFAULT;
		}
	}

	/** A list of values (the right side of IN), as Object[]. */
	static final class ValueList extends AbstractTypeSupport
	{
		private final List<QueryExecutor> items;

		ValueList(List<QueryExecutor> items)
		{
			this.items = items;
		}

		@Override
		public Object execute(AbstractSessionContext context, ExecutionOptions row) throws Exception
		{
			// Each item is evaluated in order for the current row, into a new array for each call.
			Object[] values = new Object[items.size()];
			for (int i = 0; i < values.length; i++)
				values[i] = items.get(i).execute(context, row);
			return values;
		}

		@Override
		public ResultHandle prepare(AbstractSessionContext context) throws Exception
		{
			// The list takes the result type of its first item; an empty list gets the default
			// handle.
			return items.isEmpty() ? ResultHandle.DEFAULT : items.get(0).prepare(context);
		}
	}
}
