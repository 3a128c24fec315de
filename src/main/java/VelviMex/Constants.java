package VelviMex;

/**
 * Shared constants.
 */
final class Constants
{
	/**
	 * The connection hierarchies bundled with the driver (read from /resources/NAME.json without
	 * the leading '_'): that of the JDBC API, the categories of the connection-property table
	 * with their properties in order, as the settings tree groups them.
	 */
	static final String[] HIERARCHY_RESOURCE_NAMES = { "_api_jdbc" };

	/**
	 * One zero-length array shared by all callers instead of a new one each time.
	 */
	static final byte[] EMPTY_BYTES = EmptyBytes.EMPTY;

	private Constants()
	{
	}
}
