package VelviMex;

/**
 * Context-specific [1] constructed (IMPLICIT) element kept as its raw content octets.
 */
public class AsnImplicit extends AsnElement
{
  public AsnImplicit()
  {
    // 0xA1 = 0x80 context class + 0x20 constructed + tag number 1.
    tag = 0xA1;
  }
}
