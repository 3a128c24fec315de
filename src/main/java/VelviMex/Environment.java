package VelviMex;

/**
 * The environment a connection runs in; its users only pass it along.
 */
public class Environment
{
}
