/*
 * Runs TEA on 8-byte blocks and plugs it into the block cipher framework. The key bytes become
 * four big-endian ints, and each block is read as two big-endian ints, mixed for the chosen number
 * of rounds and written back in place. initEngine builds an engine whose per-block callback
 * encrypts or decrypts with the key, direction and round count captured when the engine was
 * created.
 */
package VelviMex;

// TEA block cipher working on 8-byte big-endian blocks with a 128-bit key
public class CipherUtil extends BlockCipher {
    private static int readBigEndianInt(byte[] data, int offset) {
        // Each mask keeps a shifted byte to its own 8 bits, so the sign extension of a negative
        // byte does not spill into the higher bytes. For example, bytes 1, 2, 3 and 4 give
        // 16909060.
        return 255 & data[offset + 3] | (data[offset + 2] << 8 & 65280) | (data[offset + 1] << 16 & 16711680) | (data[offset] << 24 & -16777216);
    }

    private static void writeBigEndianInt(int value, byte[] data, int offset) {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }

    /**
     * Reads bytes 0 to 15 only; a shorter array makes this throw ArrayIndexOutOfBoundsException.
     */
    static void expandKey(byte[] keyBytes, int[] key) {
        for (int i = 0; i < 4; i++) {
            key[i] = readBigEndianInt(keyBytes, i * 4);
        }
    }

    static void encryptBlock(byte[] block, int[] key, int rounds) {
        int delta = -1640531527;
        int sum = 0;
        int left = readBigEndianInt(block, 0);
        int right = readBigEndianInt(block, 4);
        int round = 0;
        // Each round first adds delta to the running sum, then updates left from right, then
        // updates right from the new left. Zero rounds write the block back unchanged.
        while (round < rounds) {
            int nextSum = sum + delta;
            int nextLeft = left + ((right << 4) + key[0] ^ right + nextSum ^ (right >>> 5) + key[1]);
            int nextRound = round + 1;
            right += ((nextLeft << 4) + key[2] ^ nextLeft + nextSum ^ (nextLeft >>> 5) + key[3]);
            left = nextLeft;
            sum = nextSum;
            round = nextRound;
        }
        writeBigEndianInt(left, block, 0);
        writeBigEndianInt(right, block, 4);
    }

    static void decryptBlock(byte[] block, int[] key, int rounds) {
        int delta = -1640531527;
        // -957401312 is delta * 32
        int sum = rounds == 32 ? -957401312 : rounds * -1640531527;
        int left = readBigEndianInt(block, 0);
        int right = readBigEndianInt(block, 4);
        // Undoes the rounds in reverse. Starting from the sum the last encryption round used, each
        // step recovers right and then left with that sum before stepping the sum back. Int
        // overflow wraps the same way in both directions, so the sums match.
        for (int round = 0; round < rounds; round++) {
            int nextRight = right - ((left << 4) + key[2] ^ left + sum ^ (left >>> 5) + key[3]);
            int nextLeft = left - ((nextRight << 4) + key[0] ^ nextRight + sum ^ (nextRight >>> 5) + key[1]);
            sum -= delta;
            left = nextLeft;
            right = nextRight;
        }
        writeBigEndianInt(left, block, 0);
        writeBigEndianInt(right, block, 4);
    }

    static void unpackKey(byte[] keyBytes, int[] key) {
        expandKey(keyBytes, key);
    }

    static void encrypt(byte[] block, int[] key, int rounds) {
        encryptBlock(block, key, rounds);
    }

    static void decrypt(byte[] block, int[] key, int rounds) {
        decryptBlock(block, key, rounds);
    }

    /**
     * A CBC engine over TEA: keyBytes is the 16-byte key, chain the value the chaining starts from
     * (its first 8 bytes). Direction 1 enciphers each block, any other deciphers it; the rounds
     * are those set.
     */
    @Override
    public BlockEngine initEngine(byte[] keyBytes, byte[] chain) throws CryptoException {
        // Keys longer than 16 bytes are accepted, but only their first 16 bytes are used.
        if (keyBytes == null || keyBytes.length < 16) {
            throw new CryptoException("The TEA key must have 16 bytes.");
        }
        int[] key = new int[4];
        expandKey(keyBytes, key);
        // Direction and rounds are copied into locals, so the returned engine keeps them even if
        // the fields change later.
        boolean encrypting = direction == 1;
        int cycles = rounds;
        return new BlockEngine(getBlockSize() / 8, chain) {
            @Override
            protected void cipherBlock(byte[] block) {
                if (encrypting) {
                    encryptBlock(block, key, cycles);
                } else {
                    decryptBlock(block, key, cycles);
                }
            }
        };
    }
}
