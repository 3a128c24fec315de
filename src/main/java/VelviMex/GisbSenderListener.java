package VelviMex;

/**
 * Listener of {@link GisbSender}: the same events as {@link GisbSenderEvents}.
 */
public interface GisbSenderListener extends GisbSenderEvents
{
}
