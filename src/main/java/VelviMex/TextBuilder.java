package VelviMex;

/**
 * Text of a packet's description, built up by toString.
 */
public class TextBuilder
{
	private final StringBuilder text = new StringBuilder();

	public void append(String s)
	{
		text.append(s);
	}

	/**
	 * The number is written in decimal, with a minus sign when negative.
	 */
	public void append(long value)
	{
		text.append(value);
	}

	public String build()
	{
		return text.toString();
	}
}
