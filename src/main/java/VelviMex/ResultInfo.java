package VelviMex;

/**
 * The same result type as {@link ResultHandle}.
 */
class ResultInfo extends ResultHandle
{
	public ResultInfo(int sqlType, int precision, int scale, int displaySize)
	{
		super(sqlType, precision, scale, displaySize);
	}
}
