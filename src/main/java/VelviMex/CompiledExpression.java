/*
 * Compiles a formula once into a tree of lambda nodes and evaluates that tree on each call against
 * an array of parameter values. compile collects the tokens, then a recursive-descent Parser
 * builds nodes from the weakest level (or) down to primary, with every level sharing one token
 * cursor. Every node yields a Double or a String. The static helpers number, num, text, truth and
 * compare convert between the two, and evaluate turns the root's value into text.
 */
package VelviMex;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * A formula of the EXPR template function, compiled once and evaluated with its parameters.
 * Operands are numbers, quoted strings, true/false (1/0) and parameters @1, @2, ... (the values
 * after the formula). Operators, from the weakest: ||, &&, the comparisons == != &lt; &lt;= &gt; &gt;=
 * and =~ (regular-expression match), + -, * / %, ** (power), unary - and !, and parentheses.
 * Comparisons and logic give 1 or 0; two numbers compare as numbers, other values as text.
 */
class CompiledExpression
{
	/** One node of the formula. */
	private interface Node
	{
		Object eval(String[] params) throws ExpressionException;
	}

	private final Node root;

	private CompiledExpression(Node root)
	{
		this.root = root;
	}

	public static CompiledExpression compile(String text) throws Exception
	{
		ExpressionTokenizer tokenizer = new ExpressionTokenizer(text, 1);
		ArrayList<String> tokens = new ArrayList<String>();
		ArrayList<Integer> types = new ArrayList<Integer>();
		ArrayList<Integer> positions = new ArrayList<Integer>();
		while (tokenizer.hasMore())
		{
			String token = tokenizer.nextToken();
			int type = tokenizer.getTokenType();
			if (type == -1 && token.isEmpty())
				break;
			tokens.add(token);
			types.add(type);
			positions.add(tokenizer.getPosition());
		}
		Parser p = new Parser(tokens, types, positions);
		Node root = p.or();
		// Tokens left after the outermost or() are an error, so "1 2" fails at the 2.
		if (p.index < tokens.size())
			throw new ExpressionException(positions.get(p.index), "Unexpected '" + tokens.get(p.index) + "'.");
		return new CompiledExpression(root);
	}

	/** The value of the formula for the parameters, as text (whole numbers without decimals). */
	public String evaluate(String[] params) throws ExpressionException
	{
		Object v = root.eval(params);
		if (v instanceof Double)
		{
			double d = ((Double) v).doubleValue();
			// Whole finite numbers print without a fraction (3.0 gives "3"); others drop trailing
			// zeros in plain notation (2.50 gives "2.5", 1e-7 gives "0.0000001").
			if (d == Math.rint(d) && !Double.isInfinite(d))
				return BigDecimal.valueOf(d).toBigInteger().toString();
			return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
		}
		return (String) v;
	}

	/** The formula with its first parameters fixed to values: evaluate takes the parameters after them. */
	CompiledExpression bind(String[] values)
	{
		if (values.length == 0)
			return this;
		// The bound values come first: after bind with ["a"], evaluate(["b"]) sees @1 = a and @2 =
		// b.
		return new CompiledExpression(params -> {
			String[] all = Arrays.copyOf(values, values.length + params.length);
			System.arraycopy(params, 0, all, values.length, params.length);
			return root.eval(all);
		});
	}

	/** A formula whose value is value. */
	static CompiledExpression constant(String value)
	{
		return new CompiledExpression(params -> value);
	}

	private static final class Parser
	{
		private final ArrayList<String> tokens;
		private final ArrayList<Integer> types;
		private final ArrayList<Integer> positions;
		/**
		 * Shared cursor: each level consumes what it recognizes and leaves index on the first
		 * token it does not.
		 */
		int index;

		Parser(ArrayList<String> tokens, ArrayList<Integer> types, ArrayList<Integer> positions)
		{
			this.tokens = tokens;
			this.types = types;
			this.positions = positions;
		}

		private boolean isOperator(String op)
		{
			return index < tokens.size() && types.get(index) == 1 && tokens.get(index).equals(op);
		}

		private int position()
		{
			// The current token's position, else the last token's when the text ended early, else
			// 1 for empty input.
			return index < positions.size() ? positions.get(index) : positions.isEmpty() ? 1 : positions.get(positions.size() - 1);
		}

		Node or() throws ExpressionException
		{
			Node left = and();
			// || and && are left-associative and short-circuit, so the right node is not evaluated
			// when the left one decides the result.
			while (isOperator("||"))
			{
				index++;
				Node l = left, r = and();
				left = params -> bool(truth(l.eval(params)) || truth(r.eval(params)));
			}
			return left;
		}

		Node and() throws ExpressionException
		{
			Node left = comparison();
			while (isOperator("&&"))
			{
				index++;
				Node l = left, r = comparison();
				left = params -> bool(truth(l.eval(params)) && truth(r.eval(params)));
			}
			return left;
		}

		Node comparison() throws ExpressionException
		{
			Node left = additive();
			// Only one comparison is parsed: in 1 < 2 < 3 the second < stays unconsumed, and
			// compile reports it as unexpected.
			for (String op : new String[] { "==", "!=", "<=", ">=", "<", ">", "=~" })
			{
				if (isOperator(op))
				{
					index++;
					Node l = left, r = additive();
					if (op.equals("=~"))
						return params -> bool(Pattern.compile(text(r.eval(params))).matcher(text(l.eval(params))).find());
					return params -> {
						int c = compare(l.eval(params), r.eval(params));
						switch (op)
						{
							case "==": return bool(c == 0);
							case "!=": return bool(c != 0);
							case "<=": return bool(c <= 0);
							case ">=": return bool(c >= 0);
							case "<": return bool(c < 0);
							default: return bool(c > 0);
						}
					};
				}
			}
			// A leftover operator starting with =, such as a single =, is reported as unknown.
			if (index < tokens.size() && types.get(index) == 1 && tokens.get(index).startsWith("="))
				throw new ExpressionException(position(), "Unknown operator '" + tokens.get(index) + "'.");
			return left;
		}

		Node additive() throws ExpressionException
		{
			Node left = multiplicative();
			while (isOperator("+") || isOperator("-"))
			{
				boolean plus = tokens.get(index++).equals("+");
				Node l = left, r = multiplicative();
				left = params -> {
					Object a = l.eval(params), b = r.eval(params);
					// + adds only when both operands read as numbers ("2" + 3 gives 5), else it
					// joins their text ("a" + 1 gives "a1"); - counts non-numbers as 0.
					if (plus && (number(a) == null || number(b) == null))
						return text(a) + text(b);
					return Double.valueOf(plus ? num(a) + num(b) : num(a) - num(b));
				};
			}
			return left;
		}

		Node multiplicative() throws ExpressionException
		{
			Node left = power();
			while (isOperator("*") || isOperator("/") || isOperator("%"))
			{
				String op = tokens.get(index++);
				int at = position();
				Node l = left, r = power();
				left = params -> {
					double a = num(l.eval(params)), b = num(r.eval(params));
					// Division and remainder by zero fail at the right operand's position; % is
					// the floating remainder, so -7 % 3 gives -1.
					if (b == 0 && !op.equals("*"))
						throw new ExpressionException(at, "Division by zero.");
					return Double.valueOf(op.equals("*") ? a * b : op.equals("/") ? a / b : a % b);
				};
			}
			return left;
		}

		Node power() throws ExpressionException
		{
			Node base = unary();
			// Right-associative through recursion, with unary binding tighter: 2 ** 3 ** 2 gives
			// 512 and -2 ** 2 gives 4.
			if (isOperator("**"))
			{
				index++;
				Node exponent = power();
				return params -> Double.valueOf(Math.pow(num(base.eval(params)), num(exponent.eval(params))));
			}
			return base;
		}

		Node unary() throws ExpressionException
		{
			if (isOperator("-"))
			{
				index++;
				Node n = unary();
				return params -> Double.valueOf(-num(n.eval(params)));
			}
			if (isOperator("!"))
			{
				index++;
				Node n = unary();
				return params -> bool(!truth(n.eval(params)));
			}
			return primary();
		}

		Node primary() throws ExpressionException
		{
			if (index >= tokens.size())
				throw new ExpressionException(position(), "The expression ends too early.");
			int at = position();
			String token = tokens.get(index);
			int type = types.get(index++);
			if (type == 1 && token.equals("("))
			{
				Node inner = or();
				if (!isOperator(")"))
					throw new ExpressionException(position(), "')' expected.");
				index++;
				return inner;
			}
			if (type == 3)
				return params -> token;
			if (type == 2 && token.startsWith("@"))
			{
				int n;
				try
				{
					// Only the integer form is checked here; whether the parameter exists is
					// checked on each evaluation against the array given, which bind may lengthen.
					n = Integer.parseInt(token.substring(1));
				}
				catch (NumberFormatException e)
				{
					throw new ExpressionException(at, "Unknown parameter '" + token + "'.");
				}
				return params -> {
					if (n < 1 || n > params.length)
						throw new ExpressionException(at, "There is no parameter " + token + ".");
					return params[n - 1] == null ? "" : params[n - 1];
				};
			}
			if (type == 2 && number(token) != null)
			{
				Double value = number(token);
				return params -> value;
			}
			throw new ExpressionException(at, "Unexpected '" + token + "'.");
		}
	}

	private static Double bool(boolean b)
	{
		return Double.valueOf(b ? 1 : 0);
	}

	private static Double number(Object v)
	{
		if (v instanceof Double)
			return (Double) v;
		try
		{
			// A trimmed string counts as a number when Double.valueOf accepts it, so " 1e3 " is
			// 1000.
			return Double.valueOf(((String) v).trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	private static double num(Object v)
	{
		Double d = number(v);
		return d == null ? 0 : d.doubleValue();
	}

	private static String text(Object v)
	{
		// Numbers become text as evaluate prints them, so 2.0 joins as "2".
		return v instanceof Double ? new CompiledExpression(params -> v).evaluateQuietly() : (String) v;
	}

	private String evaluateQuietly()
	{
		try
		{
			return evaluate(new String[0]);
		}
		catch (ExpressionException e)
		{
			return "";
		}
	}

	private static boolean truth(Object v)
	{
		Double d = number(v);
		// Numbers are true when nonzero; text is true unless it is empty or "false" in any case,
		// so "0" and "FALSE" are false and "no" is true.
		return d != null ? d.doubleValue() != 0 : !((String) v).isEmpty() && !((String) v).equalsIgnoreCase("false");
	}

	private static int compare(Object a, Object b)
	{
		Double x = number(a), y = number(b);
		// Two numbers compare by value; otherwise the texts compare by character, so 10 > 9 but
		// "10a" < "9".
		if (x != null && y != null)
			return Double.compare(x.doubleValue(), y.doubleValue());
		return text(a).compareTo(text(b));
	}
}
