package VelviMex;

/**
 * Context-specific [0] constructed (EXPLICIT) element kept as its raw content octets.
 */
public class AsnExplicit extends AsnElement
{
  public AsnExplicit()
  {
    // 0xA0 = 0x80 context class + 0x20 constructed + tag number 0.
    tag = 0xA0;
  }
}
