package VelviMex;

/**
 * A wrapper for a string that can be changed
 *
 */
public class MutableString
{

	private String value = "";

	public MutableString()
	{
	}

	public int length()
	{
		return value.length();
	}

	public int clear()
	{
		value = "";
		return 0;
	}

	public String getValue()
	{
		return value;
	}

	public int setValue(String text)
	{
		// Null is stored as the empty string, so value is never null.
		value = text == null ? "" : text;
		return 0;
	}

}
