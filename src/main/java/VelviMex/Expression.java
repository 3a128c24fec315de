package VelviMex;

/**
 * Root of the SQL expressions. The names Expression2, SelectItem, SqlExpression and
 * NamedExpression are the same node seen from the select list; every concrete expression is all
 * of them. A select item keeps its output alias here.
 */
abstract class Expression extends Node
{
	protected String alias;

	protected Expression()
	{
		super(null);
	}

	/** The expression's value as text, resolved against a row; a literal needs none. */
	public Reference getReference()
	{
		// The row is not read: a literal gives its value, and any other expression gives its SQL
		// text.
		return row -> this instanceof Literal ? ((Literal) this).evaluate(null) : toString();
	}

	public interface Reference
	{
		String resolve(Object row);
	}

	/** The name of a column or function, or null. */
	public String getName()
	{
		return null;
	}

	public String getAlias()
	{
		return alias;
	}

	public void setAlias(String alias)
	{
		this.alias = alias;
	}

	public boolean hasAlias()
	{
		return alias != null;
	}

	/** The output column name: the alias, else the column name. */
	public String getColumnName()
	{
		// Null when there is no alias and the expression has no name.
		return alias != null ? alias : getName();
	}

	public boolean isQualified()
	{
		return false;
	}

	/** The expression as SQL text. */
	public String getText()
	{
		return toString();
	}

	public boolean isConstant()
	{
		return false;
	}

	public Constant getConstant()
	{
		return null;
	}

	/** The value side of a comparison or assignment; null for other expressions. */
	public Expression getValue()
	{
		return null;
	}

	public Expression getValueExpr()
	{
		return getValue();
	}

	/** The constant of the expression (see {@link #getConstant()}). */
	public Constant getLiteral()
	{
		return getConstant();
	}

	/** The constant value as a whole number, or dflt when there is none. */
	public int toInt(int dflt)
	{
		Constant c = getConstant();
		try
		{
			// Any failure reading the number also gives dflt.
			return c == null ? dflt : (int) c.getNumber(dflt);
		}
		catch (Exception e)
		{
			return dflt;
		}
	}

	/** The nested query of a sub-query expression, or null. */
	public SubqueryExpression getSubquery()
	{
		return null;
	}

	/** The expression that gives the value: itself. */
	public Expression getValueNode()
	{
		return this;
	}

	/**
	 * The value as text when the expression is a constant or a bound parameter; dflt otherwise.
	 * A NULL constant gives null.
	 */
	public String evaluate(String dflt)
	{
		// Constants and bound parameters override this; every other expression gives dflt.
		return dflt;
	}

	/** The text with " AS alias" when the item has an alias. */
	public String toItemString()
	{
		// The alias is written through QuerySpec.name, not as raw text.
		return alias == null ? toString() : this + " AS " + QuerySpec.name(alias);
	}
}
