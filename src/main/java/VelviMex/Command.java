package VelviMex;

/**
 * A command begun on a {@link ConnectionSource} and handed back to it to execute.
 */
public interface Command
{
}
