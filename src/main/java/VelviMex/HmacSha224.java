/*
 * HMAC over SHA224 through HmacBase; the no-argument form passes a null key.
 */
package VelviMex;

public class HmacSha224 extends HmacBase {

   public HmacSha224() throws CryptoException {
      this(null);
   }

   public HmacSha224(byte[] key) throws CryptoException {
      super("SHA224", key);
   }
}
