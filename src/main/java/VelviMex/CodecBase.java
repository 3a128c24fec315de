package VelviMex;

/**
 * ASN.1 element under the name the header/body codec uses (see {@link AsnElement}).
 */
public class CodecBase extends AsnElement
{
}
