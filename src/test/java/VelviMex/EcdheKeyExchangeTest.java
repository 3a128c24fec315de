/*
 * Checks elliptic-curve key agreement between two EcCurveKeyExchange objects. The party helper
 * sets up each side from one TLS curve id. Each side then takes the other's public point, and both
 * must get the same secret. A second test expects an unknown id and a malformed point to be
 * refused with InvalidArgumentException.
 */
package VelviMex;

import static org.junit.Assert.*;

import org.junit.Test;

public class EcdheKeyExchangeTest
{
  private static EcCurveKeyExchange party(int group) throws Exception
  {
    EcCurveKeyExchange x = new EcCurveKeyExchange();
    x.setCurveId(group, true);
    // The curve index is derived from the same id set just above, so the two settings always name
    // the same curve.
    x.setCurve(EcCurveKeyExchange.curveIdToIndex(group));
    return x;
  }

  @Test
  public void bothPartiesAgreeOnEachGroup() throws Exception
  {
    for (int group : new int[] { 23, 24, 25, 29, 30 })
    {
      EcCurveKeyExchange a = party(group);
      EcCurveKeyExchange b = party(group);
      a.setPublicBytes(b.getPublicKeyBytes());
      b.setPublicBytes(a.getEncodedPublicKey());
      byte[] secret = a.getAgreementBytes();
      assertArrayEquals("group " + group, secret, b.getSharedSecretBytes());
      assertEquals(group, a.getCurveId());
    }
  }

  @Test
  public void unknownGroupAndMalformedPointAreRefused() throws Exception
  {
    try
    {
      new EcCurveKeyExchange().setCurveId(22, true);
      fail();
    }
    catch (InvalidArgumentException e)
    {
      assertEquals("Unknown TLS ECC curve id.", e.getMessage());
    }
    EcCurveKeyExchange a = party(23);
    try
    {
      // A three-byte array is too short to hold a point of this curve, so parsing must fail with a
      // message that mentions an EC point.
      a.setPublicBytes(new byte[] { 4, 1, 2 });
      fail();
    }
    catch (InvalidArgumentException e)
    {
      assertTrue(e.getMessage().contains("EC point"));
    }
  }
}
