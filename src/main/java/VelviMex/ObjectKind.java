package VelviMex;

/**
 * Kinds of schema objects a statement can name.
 */
enum ObjectKind
{
	/**
	 * Only these three kinds can be named.
	 */
	TABLE, FUNCTION, PROCEDURE
}
