/*
 * UNICODE(text) returns the code of the first char of its single argument, or null when checkArgs
 * fails or the text is empty.
 */
package VelviMex;

public class UnicodeFunction extends BaseFunction
{

	public UnicodeFunction()
	{
		super("UNICODE", 4, 1, 1);
	}

	@Override
	public Object evaluate(QueryContext context, Object[] params)
			throws Exception
	{
		if (!checkArgs(params, true))
			return null;
		String str = ValueConverter.toText(params[0], (String) null);
		if (str.isEmpty())
			return null;
		return (int) str.charAt(0);
	}

}
