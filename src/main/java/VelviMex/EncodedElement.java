package VelviMex;

/**
 * ASN.1 element under the name the filter chain codec uses (see {@link AsnElement}).
 */
public class EncodedElement extends AsnElement
{
}
