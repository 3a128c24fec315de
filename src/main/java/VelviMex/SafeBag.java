package VelviMex;

/**
 * PKCS#12 SafeBag: SEQUENCE { bagId, [0] bagValue, bagAttributes OPTIONAL }, kept as its encoded
 * content.
 */
class SafeBag extends Asn1Object
{
  public SafeBag()
  {
    // 0x30 is the DER tag of a constructed SEQUENCE.
    tag = 0x30;
  }
}
