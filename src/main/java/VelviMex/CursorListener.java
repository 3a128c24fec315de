package VelviMex;

/**
 * Told when a {@link RowCursor} moves to another row (the cursor form of {@link CursorCallback}).
 */
interface CursorListener extends CursorCallback
{
}
