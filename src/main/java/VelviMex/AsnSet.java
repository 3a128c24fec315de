package VelviMex;

/**
 * List element under the name the attribute set class uses (see {@link AsnConstructed}).
 */
public class AsnSet extends AsnConstructed
{
}
