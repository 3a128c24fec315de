package VelviMex;

/**
 * The state store of the query a builder works for.
 */
public class SessionContext extends StateStore
{
}
