package VelviMex;

/**
 * The runtime description of a connection; its users only pass it along.
 */
public class RuntimeInfo
{
}
