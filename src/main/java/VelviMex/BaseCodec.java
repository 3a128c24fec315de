package VelviMex;

/**
 * ASN.1 element under the name the block codecs use (see {@link AsnElement}).
 */
public class BaseCodec extends AsnElement
{
}
