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

	/** The result type as a ResultInfo. */
	static ResultInfo of(ResultHandle h)
	{
		// Null and a ResultInfo pass through unchanged; any other handle is copied into a new
		// ResultInfo.
		return h == null || h instanceof ResultInfo ? (ResultInfo) h : new ResultInfo(h.sqlType, h.precision, h.scale, h.displaySize);
	}
}
