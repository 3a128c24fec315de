package VelviMex;

/**
 * A template function that tests the letter case of a value (see {@link TemplateFunction}).
 */
interface StringFunction extends TemplateFunction
{
	String evaluateUpperCase(String value, String[] args) throws BaseException;

	@Override
	default String apply(String value, String[] args) throws ProtocolException
	{
		try
		{
			return evaluateUpperCase(value, args);
		}
		catch (ProtocolException e)
		{
			throw e;
		}
		catch (BaseException e)
		{
			throw new ProtocolException(StringUtils.nameOf(this), e.getMessage(), e);
		}
	}
}
