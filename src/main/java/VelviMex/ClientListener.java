package VelviMex;

/**
 * Listener of ClientEventForwarder: the same events as ClientEvents.
 */
public interface ClientListener extends ClientEvents
{
}
