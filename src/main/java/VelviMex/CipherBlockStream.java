package VelviMex;

/**
 * Buffers input into whole blocks of getBlockSize()/8 bytes and runs each full buffer through the
 * block engine.
 *
 * <p>A CBC-MAC style accumulator: the engine chains each full block into its state, the last block
 * (full or not) waits for doFinal, which pads it and gives the last enciphered block. The engine
 * comes from {@code key.initEngine(iv, ivBuffer)}: iv keys the cipher and ivBuffer is the value the
 * chaining starts from. This reading is taken because iv is the one value every caller must give,
 * while the two-argument constructor fills ivBuffer with zeros: a MAC needs a secret key, and a
 * CBC-MAC starts its chain from zero. Read the other way, every stream made with the two-argument
 * constructor would be keyed with the all-zero key and its MAC could be made by anyone.
 */
public class CipherBlockStream extends CipherBase {

   private BlockCipher key;
   private BlockEngine blockEngine;
   private byte[] iv;
   private byte[] ivBuffer;
   private byte[] buffer;
   private int bufferPos;

   private CipherBlockStream() { }

   public CipherBlockStream(BlockCipher c, byte[] iv) throws CryptoException {
      // Defaults to a 16-byte IV buffer, half the block size as offset, and 3 rounds.
      this(c, iv, new byte[16], c.getBlockSize() / 2, 3);
   }

   public CipherBlockStream(BlockCipher c, byte[] iv, byte[] ivb, int off, int incDefault) throws CryptoException {

      super();
      this.offset = off;
      this.key = c;
      this.key.setDirection(1);
      this.key.setRounds(incDefault);

      this.iv = iv;
      this.ivBuffer = ivb;

      // The block size is counted in bits; 128 gives a 16-byte buffer.
      this.buffer = new byte[c.getBlockSize() / 8];
      this.reset();
   }

   @Override
   public void reset() throws CryptoException {
      bufferPos = 0;
      for (int i = 0; i < this.buffer.length; i++) {
         this.buffer[i] = 0;
      }

      // A new engine is created only when none exists or the current one is not initialized;
      // otherwise it is reused.
      if (blockEngine == null || !blockEngine.isInitialized()) {
         this.blockEngine = key.initEngine(iv, ivBuffer);
      }
   }

   public void writeByte(byte b1) throws CryptoException {
      // A full buffer is processed only when the next byte arrives, so the last block is always
      // left for doFinal.
      if (bufferPos == this.buffer.length)
      {
         try {
            this.blockEngine.process(this.buffer, 0, this.buffer.length,
                  this.buffer, 0);
         }
         catch (Exception ex) {
            throw new CryptoException(ex.toString());
         }
         bufferPos = 0;
      }
      this.buffer[bufferPos++] = b1;
   }

   @Override
   protected void processBytes(byte[] input, int inOff, int inLen) throws CryptoException {
      int bufLen = this.buffer.length;
      int toFillBuf = bufLen - bufferPos; // free space left in the buffer
      // Strictly greater-than leaves an exactly full buffer unprocessed, to be handled by doFinal
      // or the next write.
      if (inLen > toFillBuf) // there is enough in input to fill buffer
      {
         // fill buf
         System.arraycopy(input, inOff, this.buffer, bufferPos, toFillBuf);
         // process buf
         try {
            this.blockEngine.process(this.buffer, 0, bufLen, this.buffer, 0);
         }
         catch (Exception ex) {
            throw new CryptoException(ex.toString());
         }
         bufferPos = 0;
         // adjust input
         inLen -= toFillBuf;
         inOff += toFillBuf;
         while (inLen > bufLen) {
            // output directly into buffer
            try {
               // Whole blocks are processed straight from the input; the output overwrites the
               // buffer.
               this.blockEngine.process(input, inOff, bufLen, this.buffer, 0);
            }
            catch (Exception ex) {
               throw new CryptoException(ex.toString());
            }
            // adjust input
            inLen -= bufLen;
            inOff += bufLen;
         }
      }
      // copy remaining input into buffer
      System.arraycopy(input, inOff, this.buffer, bufferPos, inLen);
      bufferPos += inLen;
   }

   @Override
   protected byte[] doFinal() throws CryptoException {
      byte[] buf;
      try {
         buf = blockEngine.finish(this.buffer, 0, bufferPos);
      }
      catch (Exception ex) {
         throw new CryptoException(ex.toString());
      }

      // When the final buffer was full, the result is cut to one block length.
      if (bufferPos == key.getBlockSize() / 8) // really full
      {
         byte[] tmp = new byte[key.getBlockSize() / 8];
         System.arraycopy(buf, 0, tmp, 0, tmp.length);
         buf = tmp;
      }

      this.reset(); // doFinal always resets
      return buf;
   }

}
