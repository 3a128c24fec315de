package VelviMex;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.util.Arrays;

/**
 * Elliptic-curve key of a curve by index (0 P-256, 1 P-384, 2 P-521, 3/5 X25519, 4/6 X448).
 * The public key is an encoded point (04 || X || Y) on the NIST curves and the raw
 * little-endian u-coordinate ({@link #rawKey}) on the X curves; a generated key also holds its
 * private key.
 */
class EcKeyData
{
  public int curve = 0;
  public byte[] rawKey = null;
  public byte[] encodedPoint = null;
  PrivateKey privateKey = null;

  public EcKeyData()
  {
  }

  /** True on the X25519/X448 curves, whose keys are raw bytes. */
  public boolean isRaw()
  {
    // Indexes 3 to 6 are the X curves; 0 to 2 are the NIST curves.
    return curve >= 3 && curve <= 6;
  }

  /** Size in bytes of a coordinate (and of a raw key). */
  int fieldSize()
  {
    switch (curve)
    {
      case 0: return 32;
      case 1: return 48;
      // P-521 coordinates take 521 bits, rounded up to 66 bytes.
      case 2: return 66;
      case 3: case 5: return 32;
      case 4: case 6: return 56;
      default: throw new InvalidArgumentException("Unknown ECC curve algorithm.");
    }
  }

  /** The public point, uncompressed or compressed (02/03 || X). */
  public byte[] encode(boolean compressed)
  {
    // The stored array itself is returned, not a copy, when uncompressed or when there is no
    // point.
    if (!compressed || encodedPoint == null) return encodedPoint;
    int n = fieldSize();
    // Keeps 04 || X, then sets the first byte to 03 for odd Y or 02 for even Y. For P-256, 65
    // bytes become 33.
    byte[] out = Arrays.copyOf(encodedPoint, n + 1);
    out[0] = (byte)(new BigInteger(1, Arrays.copyOfRange(encodedPoint, n + 1, 2 * n + 1)).testBit(0) ? 3 : 2);
    return out;
  }

  /** Takes an uncompressed encoded point. */
  public void decode(byte[] point)
  {
    // Only the uncompressed form on this key's curve is taken: 2n + 1 bytes starting with 04, as
    // 65 for P-256 or 133 for P-521. So curve must be set first.
    if (point == null || point.length != 2 * fieldSize() + 1 || point[0] != 4)
    {
      throw new InvalidArgumentException("Invalid or unsupported EC point encoding.");
    }
    encodedPoint = point.clone();
  }

  public void copyFrom(EcKeyData other, boolean withPrivate)
  {
    curve = other.curve;
    // The arrays and the private key are shared with the other key, not copied.
    rawKey = other.rawKey;
    encodedPoint = other.encodedPoint;
    if (withPrivate) privateKey = other.privateKey;
  }

  /** The key size in bits. */
  public int getKeySize()
  {
    switch (curve)
    {
      // P-521 is 521 bits, not 66 * 8 = 528.
      case 2: return 521;
      case 4: case 6: return 448;
      default: return fieldSize() * 8;
    }
  }
}
