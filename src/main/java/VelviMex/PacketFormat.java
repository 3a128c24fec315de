package VelviMex;

/**
 * Text helpers of the OpenPGP packet descriptions.
 */
class PacketFormat
{
  /** The name of an OpenPGP public-key algorithm (RFC 4880 9.1, RFC 9580). */
  static String algorithmName(int algorithm)
  {
    switch (algorithm)
    {
      case 1: return "RSA (Encrypt or Sign)";
      case 2: return "RSA Encrypt-Only";
      case 3: return "RSA Sign-Only";
      case 16: return "Elgamal (Encrypt-Only)";
      case 17: return "DSA";
      case 18: return "ECDH";
      case 19: return "ECDSA";
      case 22: return "EdDSA";
      // Unknown ids print as "Unknown (n)" instead of failing, so any algorithm byte can be shown.
      default: return "Unknown (" + algorithm + ")";
    }
  }

  /** Appends the first len bytes as hex. */
  static void appendHex(byte[] data, int len, TextBuilder text)
  {
    TextUtil.appendBytes(data, len, text);
  }
}
