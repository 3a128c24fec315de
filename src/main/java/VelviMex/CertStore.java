package VelviMex;

import java.util.Vector;

/**
 * The certificates of a PKCS#7 content.
 */
class CertStore
{
  /**
   * CertHelper.addAll appends here in order and keeps duplicates.
   */
  public Vector certificates = new Vector();

  public CertStore()
  {
  }
}
