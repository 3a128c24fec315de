/*
 * Runs each block through the KeySchedule routines using 32 round keys that the constructor
 * expands once from the key. The base BlockMode gets the iv, mode, offset and count. processBlock
 * calls applyBlock on the inherited block when rounds is 3 or 4, and invertBlock otherwise.
 */
package VelviMex;

class BlockCipherMode2 extends BlockMode
{
	private int[] roundKeys = new int[32];
	
	//********************************************************************
	//
	//********************************************************************

	BlockCipherMode2(byte[] key, byte[] iv, int mode, int offset, int count)
	{
		super(iv, 8, 8, mode, offset, count);
		
		KeySchedule.expandKey(key, 0, roundKeys);
		
		encrypting = true;
		keyed = true;
	}
	
	//********************************************************************
	//
	//********************************************************************

	@Override
	protected void processBlock() throws Exception
	{
		// process ciphers

		if (rounds == 4 || rounds == 3)
			KeySchedule.applyBlock(block, roundKeys);
		else
			KeySchedule.invertBlock(block, roundKeys);
	}
}
