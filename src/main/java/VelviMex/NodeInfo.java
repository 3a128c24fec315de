package VelviMex;

/**
 * What a connection resolves for a query node; its users only pass it along.
 */
public class NodeInfo
{
}
