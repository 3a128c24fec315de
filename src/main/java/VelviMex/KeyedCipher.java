/*
 * Block cipher with 8-byte blocks and IV that expands the key into three 32-word schedules and
 * hands all three to CipherEngine on each run. Padding and CBC chaining are switched on for every
 * instance.
 */
package VelviMex;

class KeyedCipher extends BlockCipherBase {
    private int[] key1 = new int[32];
    private int[] key2 = new int[32];
    private int[] key3 = new int[32];

    KeyedCipher(byte[] key, byte[] iv, int mode, int initialDirection, int readPosition) {
        super(iv,
              8,
              8,
              mode,
              initialDirection,
              readPosition
        );

        KeySchedule.expand(key, 0, key1);
        KeySchedule.expand(key, 8, key2);

        // Only a key of exactly 24 bytes gets its own third schedule, expanded from offset 16.
        if (key.length == 24) {
            key3 = new int[32];
            KeySchedule.expand(key, 16, key3);
        } else { //otherwise the first key is reused as the third
            key3 = key1;
        }

        paddingEnabled  = true;
        cbcMode = true;
    }

    @Override
    protected void runCipher() throws Exception {
        CipherEngine.process(output, key1, key2, key3);
    }
}
