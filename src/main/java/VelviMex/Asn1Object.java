package VelviMex;

/**
 * ASN.1 element under the name the time and PKCS#12 classes use (see {@link AsnElement}).
 */
public class Asn1Object extends AsnElement
{
}
