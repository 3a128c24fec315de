package VelviMex;

/**
 * Events of {@link CryptoWrapper} to its user (the component events under the user-side name).
 */
public interface CryptoListener extends CryptoEvents
{
}
