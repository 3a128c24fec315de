package VelviMex;

/**
 * The result type of an executor: SQL type (java.sql.Types or the driver's 5000-5003), precision,
 * scale and display size. The type is read as sqlType or dataType.
 */
class ResultHandle
{
	/**
	 * No particular type (-99): conditions (NOT, comparisons) have it, so that a CASE takes its
	 * type from its first typed argument after them.
	 */
	public static final ResultHandle DEFAULT = new ResultHandle(-99, 0, 0, 0);

	public final int sqlType;
	public final int dataType;
	public final int precision;
	public final int scale;
	public final int displaySize;

	/**
	 * Precision, scale and display size are kept as given, with no checks.
	 */
	public ResultHandle(int sqlType, int precision, int scale, int displaySize)
	{
		this.sqlType = sqlType;
		// dataType always equals sqlType; callers may read either name.
		this.dataType = sqlType;
		this.precision = precision;
		this.scale = scale;
		this.displaySize = displaySize;
	}
}
