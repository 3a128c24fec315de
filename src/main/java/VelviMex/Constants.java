package VelviMex;

/**
 * Shared constants.
 */
final class Constants
{
	/**
	 * The connection hierarchies bundled with the driver (read from /resources/NAME.json without
	 * the leading '_'). None are bundled: sys_connection_hierarchy lists only those of the
	 * profile archive.
	 */
	static final String[] HIERARCHY_RESOURCE_NAMES = {};

	static final byte[] EMPTY_BYTES = EmptyBytes.EMPTY;

	private Constants()
	{
	}
}
