package VelviMex;

/**
 * The kinds of statements: the data changes and SELECT.
 */
enum MutationType
{
	/**
	 * UNKNOWN covers any other statement; Names.operationName prints each kind as a word, e.g.
	 * "Upsert".
	 */
	SELECT, INSERT, UPDATE, DELETE, UPSERT, UNKNOWN
}
