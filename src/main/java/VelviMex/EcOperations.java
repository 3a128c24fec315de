/*
 * Generates elliptic-curve key pairs and computes shared secrets with the JDK, converting between
 * JDK key objects and the byte layouts EcKeyData holds. generate picks XDH or EC by isRaw, keeps
 * the JDK private key, and writes the public key as a little-endian u-coordinate or an
 * uncompressed 04 || X || Y point. agree rebuilds a JDK public key from those bytes and runs
 * KeyAgreement with priv's privateKey, so priv needs one such as generate sets.
 */
package VelviMex;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPublicKeySpec;
import java.util.Arrays;
import javax.crypto.KeyAgreement;

/**
 * Key generation and agreement on the curves of {@link EcKeyData}, done by the JDK (ECDH on
 * the NIST curves, XDH on X25519/X448).
 */
class EcOperations
{
  private static String curveName(int curve)
  {
    switch (curve)
    {
      case 0: return "secp256r1";
      case 1: return "secp384r1";
      case 2: return "secp521r1";
      case 3: case 5: return "X25519";
      case 4: case 6: return "X448";
      default: throw new InvalidArgumentException("Unknown ECC curve algorithm.");
    }
  }

  /**
   * Fits v into exactly size bytes, keeping the low-order ones: a 32-byte coordinate with its top
   * bit set comes from toByteArray as 33 bytes with a leading zero sign byte, which is dropped; a
   * shorter value is left-padded with zeros.
   */
  private static byte[] fixed(BigInteger v, int size, boolean littleEndian)
  {
    byte[] b = v.toByteArray();
    byte[] out = new byte[size];
    int n = Math.min(b.length, size);
    System.arraycopy(b, b.length - n, out, size - n, n);
    // Raw X25519/X448 keys are stored little-endian, so the big-endian result is reversed in
    // place.
    if (littleEndian)
    {
      for (int i = 0; i < size / 2; i++)
      {
        byte t = out[i];
        out[i] = out[size - 1 - i];
        out[size - 1 - i] = t;
      }
    }
    return out;
  }

  /** A fresh key pair on the curve. */
  static EcKeyData generate(int curve) throws CryptoException
  {
    EcKeyData key = new EcKeyData();
    key.curve = curve;
    try
    {
      KeyPairGenerator g;
      if (key.isRaw())
      {
        g = KeyPairGenerator.getInstance("XDH");
        g.initialize(new NamedParameterSpec(curveName(curve)));
      }
      else
      {
        g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec(curveName(curve)));
      }
      KeyPair pair = g.generateKeyPair();
      key.privateKey = pair.getPrivate();
      // 32, 48 or 66 bytes on the NIST curves (66 for P-521), 32 or 56 on the X curves.
      int n = key.fieldSize();
      if (key.isRaw())
      {
        key.rawKey = fixed(((XECPublicKey)pair.getPublic()).getU(), n, true);
      }
      else
      {
        ECPoint w = ((ECPublicKey)pair.getPublic()).getW();
        // Uncompressed point: 0x04, then X and Y each padded to n bytes, 2n + 1 bytes in all.
        byte[] point = new byte[2 * n + 1];
        point[0] = 4;
        System.arraycopy(fixed(w.getAffineX(), n, false), 0, point, 1, n);
        System.arraycopy(fixed(w.getAffineY(), n, false), 0, point, n + 1, n);
        key.encodedPoint = point;
      }
      return key;
    }
    catch (InvalidArgumentException e)
    {
      // Lets an unknown-curve error from curveName or fieldSize out as itself instead of wrapping
      // it in a CryptoException.
      throw e;
    }
    catch (Exception e)
    {
      throw new CryptoException("EC key generation failed: " + e.getMessage());
    }
  }

  /** The shared secret of our private key and the peer's public key. */
  static byte[] agree(EcKeyData priv, EcKeyData pub)
  {
    try
    {
      PublicKey peer;
      KeyAgreement ka;
      int n = pub.fieldSize();
      if (pub.isRaw())
      {
        // Cloned so the stored little-endian key is not reversed; the reversal gives the
        // big-endian order BigInteger reads.
        byte[] u = pub.rawKey.clone();
        for (int i = 0; i < u.length / 2; i++)
        {
          byte t = u[i];
          u[i] = u[u.length - 1 - i];
          u[u.length - 1 - i] = t;
        }
        peer = KeyFactory.getInstance("XDH").generatePublic(
          new XECPublicKeySpec(new NamedParameterSpec(curveName(pub.curve)), new BigInteger(1, u)));
        ka = KeyAgreement.getInstance("XDH");
      }
      else
      {
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        params.init(new ECGenParameterSpec(curveName(pub.curve)));
        // X is bytes 1..n and Y bytes n+1..2n; the leading 04 is skipped here.
        ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(pub.encodedPoint, 1, n + 1)),
          new BigInteger(1, Arrays.copyOfRange(pub.encodedPoint, n + 1, 2 * n + 1)));
        peer = KeyFactory.getInstance("EC").generatePublic(
          new ECPublicKeySpec(w, params.getParameterSpec(ECParameterSpec.class)));
        ka = KeyAgreement.getInstance("ECDH");
      }
      ka.init(priv.privateKey);
      ka.doPhase(peer, true);
      return ka.generateSecret();
    }
    catch (Exception e)
    {
      // Every failure, including an unknown curve or a point off the curve, comes out as
      // InvalidArgumentException.
      throw new InvalidArgumentException(e, 0, "EC key agreement failed: " + e.getMessage());
    }
  }
}
