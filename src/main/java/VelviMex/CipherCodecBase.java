package VelviMex;

/**
 * Root of the cipher codecs (AbstractCipherCodec); unrelated to the ASN.1 {@link BaseCodec}.
 */
public abstract class CipherCodecBase
{
}
