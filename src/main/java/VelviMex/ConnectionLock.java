package VelviMex;

/**
 * The lock that guards a connection's engine-side state; its users only pass it along.
 */
public interface ConnectionLock
{
}
