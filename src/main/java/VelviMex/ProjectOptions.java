package VelviMex;

/**
 * The project options of a connection; its users only pass them along.
 */
public class ProjectOptions
{
}
