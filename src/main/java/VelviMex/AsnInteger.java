/*
 * An INTEGER element whose content is the minimal two's-complement bytes of value, so 0 is written
 * as a single zero octet.
 */
package VelviMex;

import java.math.BigInteger;

/**
 * INTEGER element with an int value.
 */
public class AsnInteger extends AsnElement
{
  public int value = 0;

  public AsnInteger()
  {
    tag = 2;
  }

  @Override
  protected byte[] contentBytes()
  {
    return BigInteger.valueOf(value).toByteArray();
  }

  @Override
  protected void decodeContent()
  {
    // Empty content reads as 0, and intValue keeps only the low 32 bits.
    value = encoded.length == 0 ? 0 : new BigInteger(encoded).intValue();
  }
}
