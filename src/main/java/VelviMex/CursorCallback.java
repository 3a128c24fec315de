package VelviMex;

/**
 * Told when a cursor moves to another row.
 */
interface CursorCallback
{
	void rowChanged(int position) throws Exception;
}
