/*
 * Comparison operators, each with the SQL text it prints as; NONE prints as empty text.
 */
package VelviMex;

/**
 * Comparison operators.
 */
enum Operator
{
	EQUAL("="), NOT_EQUAL("<>"), BIGGER(">"), BIGGER_EQUAL(">="), SMALLER("<"), SMALLER_EQUAL("<="), IN("IN"),
	NOT_IN("NOT IN"), CONTAINS("CONTAINS"), LIKE("LIKE"), IS("IS"), IS_NOT("IS NOT"),
	/**
	 * Operators of several words keep their inner spaces in their text, as in IS NOT DISTINCT
	 * FROM.
	 */
	DISTINCT_FROM("IS DISTINCT FROM"), NOT_DISTINCT_FROM("IS NOT DISTINCT FROM"), NONE("");

	private final String text;

	Operator(String text)
	{
		this.text = text;
	}

	/** The operator as SQL text. */
	public String getText()
	{
		return text;
	}
}
