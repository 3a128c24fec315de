package VelviMex;

import java.nio.charset.StandardCharsets;

/**
 * SQL OCTET_LENGTH(value): the number of bytes of a binary value, or of text in UTF-8 (one-argument
 * LENGTH is rewritten to it).
 */
class OctetLengthFunction extends ScalarFunction
{
	public OctetLengthFunction()
	{
		super("OCTET_LENGTH", 4, 1, 1);
	}

	@Override
	public Object evaluate(QueryContext context, Object[] args) throws Exception
	{
		// Arguments that checkArguments rejects give null.
		if (!checkArguments(args, true))
			return null;
		if (args[0] instanceof byte[])
			return ((byte[]) args[0]).length;
		// Counts UTF-8 bytes, not characters. For example, "abc" gives 3 and "é" gives 2.
		return ArgConverter.asString(args[0], "").getBytes(StandardCharsets.UTF_8).length;
	}
}
