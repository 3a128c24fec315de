package VelviMex;

/**
 * The kind of change a change node (see {@link AbstractQueryNode}) makes.
 */
enum ChangeType
{
	/** ALTER TABLE ... DROP COLUMN ({@link DropColumnChange}). */
	DROP_COLUMN
}
