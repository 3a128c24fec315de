package VelviMex;

/**
 * The queue of background tasks of a connection; its users only pass it along.
 */
public class TaskQueue
{
}
