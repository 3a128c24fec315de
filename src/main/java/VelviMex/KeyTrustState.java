/*
 * Holds one key's trust state for its owning verifier and checks a direct-key signature, recording
 * state 2 once the check passes.
 */
package VelviMex;

class KeyTrustState extends ParseNodeBase implements Cloneable {
  private KeyVerifier owner;
  private int state = 1;

  public KeyTrustState(KeyVerifier parent) {
    owner = parent;
  }

  public KeyVerifier getOwner() {
    return owner;
  }

  public void setState(int newState) {
    state = newState;
  }

  public void verifyDirectKey(SignedKey signedKey) {
    // States 2 and 4 skip the check; any other state verifies the key against itself and throws
    // error 119 on failure.
    if(state != 2 && state != 4) {
      if(owner.verify(signedKey, signedKey)) {
        state = 2;
      } else {
        throw new EngineException(119, "Direct Key signature is not valid.");
      }
    }
  }
}
