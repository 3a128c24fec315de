/*
 * Declares the codec contract: encode an array of byte arrays into one array, decode it back, and
 * set a key.
 */
package VelviMex;

public abstract class AbstractCipherCodec extends CipherCodecBase
{

	public abstract byte[] encode(byte[][] value) throws CryptoException;

	public abstract byte[][] decode(byte[] value) throws CryptoException;

	public abstract void setKey(CipherKey key) throws CryptoException;

}
