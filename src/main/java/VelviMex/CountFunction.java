/*
 * A COUNT item, built with 4 and a distinct flag, whose evaluate ignores its arguments and always
 * returns 1.
 */
package VelviMex;

class CountFunction extends NamedFlagItem
{
	public CountFunction( final boolean isDistinct )
	{
		super( "COUNT", 4, isDistinct );
	}

	@Override
	public Object evaluate( QueryContext context, Object[] args )
			throws Exception
	{
		return 1;
	}
}
