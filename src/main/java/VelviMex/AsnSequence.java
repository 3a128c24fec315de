package VelviMex;

/**
 * SEQUENCE element kept as its raw content octets.
 */
public class AsnSequence extends AsnElement
{
  public AsnSequence()
  {
    // 0x30 is SEQUENCE (16) with the constructed bit 0x20.
    tag = 0x30;
  }
}
