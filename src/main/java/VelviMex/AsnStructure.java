package VelviMex;

/**
 * Constructed ASN.1 element of the message classes (see {@link AsnElement}).
 */
public class AsnStructure extends AsnElement
{
}
