package VelviMex;

/**
 * Kinds of SQL constants.
 */
enum DataType
{
	/**
	 * NULL is the kind of the literal NULL, which has no value.
	 */
	NUMBER, STRING, BOOLEAN, NULL
}
