/*
 * Arithmetic operators and concatenation; each constant prints as its SQL symbol, for example
 * CONCAT prints as "||".
 */
package VelviMex;

/**
 * Arithmetic operators and string concatenation.
 */
enum ArithmeticOperator
{
	PLUS("+"), MINUS("-"), MULTIPLY("*"), DIVIDE("/"), MODULUS("%"), CONCAT("||");

	private final String text;

	ArithmeticOperator(String text)
	{
		this.text = text;
	}

	@Override
	public String toString()
	{
		return text;
	}
}
