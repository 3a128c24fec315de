/*
 * Runs a keyed block transform on data through BlockCipherBase. The key bytes unpack into four
 * ints, the caller sets the round count, and each block is decrypted when mode is 3 or 4 and
 * encrypted otherwise.
 */
package VelviMex;

class KeyedBlockTransform extends BlockCipherBase
{
    private int[] key = new int[4];
    private int rounds = 32;
    
    KeyedBlockTransform(byte[] keyBytes, byte[] data, int offset, int length, int rounds, int flags)
    {
        super(data,0x08,0x08,offset,length,flags);
        CipherUtil.unpackKey(keyBytes, key);
        this.rounds = rounds;
        encrypt = true;
        useInitVector = true;
    }

    @Override
    protected void processBlock() throws Exception
    {
        if( mode == 4 || mode == 3)
            CipherUtil.decrypt(block,key,rounds);
        else
            CipherUtil.encrypt(block,key,rounds);
    }
}
