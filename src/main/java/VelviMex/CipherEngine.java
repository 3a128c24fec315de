package VelviMex;

import javax.crypto.Cipher;

/**
 * Triple DES (encrypt-decrypt-encrypt) on one 8-byte block with three DES keys from
 * {@link KeySchedule#expand}.
 */
class CipherEngine
{
  /** Set by the block mode while it runs a decrypting mode (3DES has one call for both directions). */
  static final ThreadLocal<Boolean> decrypting = ThreadLocal.withInitial(() -> Boolean.FALSE);

  /** Encrypts (or, in a decrypting block mode, decrypts) the block in place. */
  static void process(byte[] block, int[] k1, int[] k2, int[] k3)
  {
    // The three 8-byte DES keys are laid end to end into the 24-byte DESede key: k1 at offset 0,
    // k2 at 8, k3 at 16.
    byte[] key = new byte[24];
    System.arraycopy(KeySchedule.keyBytes(k1), 0, key, 0, 8);
    System.arraycopy(KeySchedule.keyBytes(k2), 0, key, 8, 8);
    System.arraycopy(KeySchedule.keyBytes(k3), 0, key, 16, 8);
    // The direction flag is read on every call from this thread, so the block mode must set and
    // reset it on the same thread.
    KeySchedule.run("DESede", decrypting.get() ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, key, block);
  }
}
