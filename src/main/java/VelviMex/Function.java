package VelviMex;

/**
 * A template function that formats a column value as markup (see {@link TemplateFunction}).
 */
interface Function extends TemplateFunction
{
	String format(String value, String[] args) throws ProtocolException;

	@Override
	default String apply(String value, String[] args) throws ProtocolException
	{
		// apply is format, so a Function serves wherever a TemplateFunction is taken.
		return format(value, args);
	}
}
