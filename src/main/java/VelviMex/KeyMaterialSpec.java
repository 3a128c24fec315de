/*
 * Pairs raw key bytes with their parameters as a KeySpec; both references are stored as passed.
 */
package VelviMex;

import java.security.spec.KeySpec;

class KeyMaterialSpec implements KeySpec {
   private KeyParameters params;
   private byte[] keyBytes;

   public KeyMaterialSpec(byte[] keyBytes, KeyParameters params) {
       this.params = params;
       this.keyBytes = keyBytes;
   }

}
