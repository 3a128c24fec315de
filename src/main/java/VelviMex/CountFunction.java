package VelviMex;

/**
 * COUNT item; evaluate yields 1 for every row it is called on.
 */
class CountFunction extends NamedFlagItem
{
	public CountFunction( final boolean isNegative )
	{
		super( "COUNT", 4, isNegative );
	}

	@Override
	public Object evaluate( QueryContext i, Object[] caseHandlingObject )
			throws Exception
	{
		return 1;
	}
}
