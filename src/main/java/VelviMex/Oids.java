package VelviMex;

import java.util.Hashtable;

/**
 * Object identifiers of the X.500 name attributes, keyed by OID with the keyword of each
 * (RFC 4514 and the keywords in common use).
 */
class Oids
{
  /**
   * Key is the OID string, value the keyword.
   */
  static final Hashtable<String, String> KEYWORD_OIDS = new Hashtable<String, String>();

  static
  {
    String[] pairs = {
      "2.5.4.3", "CN", "2.5.4.4", "SN", "2.5.4.5", "SERIALNUMBER", "2.5.4.6", "C", "2.5.4.7", "L",
      "2.5.4.8", "ST", "2.5.4.9", "STREET", "2.5.4.10", "O", "2.5.4.11", "OU", "2.5.4.12", "T",
      "2.5.4.42", "G", "2.5.4.43", "I", "2.5.4.44", "GENERATION", "2.5.4.46", "DNQUALIFIER",
      "1.2.840.113549.1.9.1", "E", "0.9.2342.19200300.100.1.25", "DC", "0.9.2342.19200300.100.1.1", "UID",
    };
    // Even indexes hold OIDs and the next index holds their keyword. An odd-length array would
    // make pairs[i + 1] throw.
    for (int i = 0; i < pairs.length; i += 2)
    {
      // If an OID were repeated, its last keyword would be kept.
      KEYWORD_OIDS.put(pairs[i], pairs[i + 1]);
    }
  }
}
