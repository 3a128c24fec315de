package VelviMex;

/**
 * List element under the name the PKCS#12 SafeContents class uses (see {@link AsnConstructed}).
 */
public class AbstractSequence extends AsnConstructed
{
}
