/*
 * Holds a DigestState together with a sixteen-int word array, both allocated when the object is
 * constructed.
 */
package VelviMex;

class BlockState {
    public DigestState digestState;
    public int[] words;

    BlockState() {
        this.digestState = new DigestState();
        this.words = new int[16];
    }
}
