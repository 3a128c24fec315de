package VelviMex;

/**
 * Base of the row buffers that sort their rows in place (see {@link QuickSorter}).
 */
abstract class RowBufferBase extends QuickSorter
{
}
