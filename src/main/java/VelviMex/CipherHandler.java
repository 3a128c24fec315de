package VelviMex;

/**
 * Events of {@link TripleDesEncryptor} to its user (the cipher events, under the user-side name).
 */
public interface CipherHandler extends CipherEventListener
{
}
