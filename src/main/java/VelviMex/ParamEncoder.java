package VelviMex;

/**
 * A template function that encodes a value for a URL (see {@link TemplateFunction}).
 */
interface ParamEncoder extends TemplateFunction
{
	String encode(String value, String[] settings) throws OperationException;

	@Override
	default String apply(String value, String[] args) throws ProtocolException
	{
		// The template arguments are passed on as the settings, unchanged.
		return encode(value, args);
	}
}
