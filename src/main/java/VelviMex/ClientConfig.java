package VelviMex;

/**
 * The events an {@link HttpClient} is built with (DefaultConfig passes one).
 */
public interface ClientConfig extends FileAccessListener
{
}
