package VelviMex;

/**
 * Process-wide crypto settings.
 */
class CryptoSettings
{
  /** When set, SHA-1 is used where SHA-256 is the default. */
  static boolean legacyDigest = false;

  static boolean useLegacyDigest()
  {
    // A static flag, so a change applies to every later caller in the process.
    return legacyDigest;
  }
}
