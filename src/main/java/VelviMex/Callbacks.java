package VelviMex;

/**
 * Delegate of a {@link DelegatingHandler}: the same events as {@link EventListener}, which the
 * handler passes on crosswise (see there).
 */
public interface Callbacks extends EventListener
{
}
