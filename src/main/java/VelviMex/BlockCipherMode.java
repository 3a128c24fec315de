/*
 * Expands the byte key into four ints, turns padding and IV use on, then encrypts each buffered
 * block with CipherUtil.process for the given rounds.
 */
package VelviMex;

class BlockCipherMode extends BlockCipherBase {

	private int[] key;
	private int rounds;
	
	BlockCipherMode(byte[] key, byte[] iv, int algorithm, int padding, int rounds, int blockSize) {
		super(iv, 8, 8, algorithm, padding, blockSize);
		this.key = new int[4];
		this.rounds = 32;
		
		CipherUtil.expandKey(key, this.key);
		this.rounds = rounds;
		
		// Set after super() so these base flags stay on.
		usePadding = true;
		useIv = true;
	}

	@Override
	protected void processBlock() throws Exception {
		CipherUtil.process(buffer, key, rounds);
	}

}
