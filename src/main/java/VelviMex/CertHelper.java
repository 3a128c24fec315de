package VelviMex;

import java.util.Vector;

/**
 * Helpers over certificate lists.
 */
class CertHelper
{
  /** Adds the certificates of a SignedData to the store. */
  static void addAll(CertStore store, ExtendedCertificatesSequence certificates)
  {
    // Appends in order, keeping duplicates and anything already in the store.
    for (int i = 0; i < certificates.count(); i++)
    {
      store.certificates.add(certificates.get(i));
    }
  }

  /**
   * Orders certificates (CertificateChoice) so that each issuer comes before the certificates it
   * issued; the end-entity certificate of a chain ends up last.
   */
  static void sort(Vector certificates)
  {
    Vector pending = new Vector(certificates);
    certificates.clear();
    while (!pending.isEmpty())
    {
      int pick = 0;
      for (int i = 0; i < pending.size(); i++)
      {
        // Takes the first certificate with no issuer still pending. If every one has one (a
        // cycle), pick stays 0, so the loop still ends.
        if (!issuedByPending((CertificateChoice)pending.get(i), pending))
        {
          pick = i;
          break;
        }
      }
      certificates.add(pending.remove(pick));
    }
  }

  // True when another pending certificate is the issuer of this one.
  private static boolean issuedByPending(CertificateChoice cert, Vector pending)
  {
    byte[] issuer = cert.sequenceChoice.tbsCertificate.issuer.name;
    for (int i = 0; i < pending.size(); i++)
    {
      CertificateChoice other = (CertificateChoice)pending.get(i);
      if (other != cert && java.util.Arrays.equals(issuer, other.sequenceChoice.tbsCertificate.subject.name)
        && !java.util.Arrays.equals(issuer, cert.sequenceChoice.tbsCertificate.subject.name))
      {
        return true;
      }
    }
    return false;
  }
}
