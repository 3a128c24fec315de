package VelviMex;

/**
 * ASN.1 element under the name the certificate choice uses (see {@link AsnElement}).
 */
public class AsnType extends AsnElement
{
}
