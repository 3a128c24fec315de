/*
 * Binary range decoder over a fully buffered compressed chunk. init reads a zero byte and a 4-byte
 * big-endian initial code, then buffers the remaining compSize-5 bytes. Each decode step
 * normalizes first, pulling one more byte whenever the top byte of range is zero. decodeBit adapts
 * 11-bit probabilities in place, and the tree and direct-bit methods build multi-bit values on top
 * of it.
 */
package VelviMex;

import java.io.DataInputStream;
import java.io.IOException;

public final class RangeDecoder extends AbstractRangeDecoder
{
   private final byte[] buffer;
   private int bufferPos = 0;
   private int bufferLimit = 0;

   private int range = 0;
   private int code = 0;

   public RangeDecoder(int bufSize)
   {
      // Five bytes smaller than bufSize because init reads the first five bytes straight from the
      // stream, so compSize must not exceed bufSize.
      buffer = new byte[bufSize - 5];
   }

   public void init(DataInputStream inData, int compSize)
         throws IOException
   {
      // Fewer than five bytes cannot hold the zero byte and the 4-byte code.
      if (compSize < 5)
         throw new CorruptedInputException();

      if (inData.readUnsignedByte() != 0)
         throw new CorruptedInputException();

      code = inData.readInt();

      range = 0xFFFFFFFF;
      bufferPos = 0;
      // Example: compSize 100 leaves 95 buffered bytes for normalize.
      bufferLimit = compSize - 5;

      inData.readFully(buffer, 0, bufferLimit);
   }

   public boolean hasMore()
   {
      // True while bufferPos has not passed bufferLimit, including when the two are equal.
      return bufferPos <= bufferLimit;
   }

   public boolean isFinished()
   {
      // Finished when every buffered byte is consumed and the code has reached zero.
      return bufferPos == bufferLimit && code == 0;
   }

   public void normalize() throws IOException
   {
      if ((range & 0xFF000000) == 0)
      {
         try
         {
            // Shifts in the next byte; reading past the buffer surfaces as
            // CorruptedInputException.
            code = code << 8 | (buffer[bufferPos++] & 0xFF);
            range <<= 8;
         } catch (ArrayIndexOutOfBoundsException e)
         {
            throw new CorruptedInputException();
         }
      }
   }

   public int decodeBit(short[] probs, int index) throws IOException
   {
      normalize();

      short prob = probs[index];
      // Probabilities are out of 2048, so bound splits the range at prob/2048.
      int bound = (range >>> 11) * prob;

      int bit;
      // XOR with the sign bit turns the signed comparison into an unsigned comparison of code and
      // bound.
      if ((code ^ 0x80000000) < (bound ^ 0x80000000))
      {
         range = bound;
         // Bit 0 moves prob 1/32 of the way toward 2048, and bit 1 moves it 1/32 toward 0. For
         // example, prob 1024 becomes 1056 or 992.
         probs[index] = (short) (prob + ((2048 - prob) >>> 5));
         bit = 0;
      } else
      {
         range -= bound;
         code -= bound;
         probs[index] = (short) (prob - (prob >>> 5));
         bit = 1;
      }

      return bit;
   }

   public int decodeBitTree(short[] probs) throws IOException
   {
      int symbol = 1;
      do
      {
         // probs.length must be a power of two. For length 8, three bits are read, symbol ends in
         // 8 to 15, and symbol-8 is returned.
         symbol = (symbol << 1) | decodeBit(probs, symbol);
      } while (symbol < probs.length);

      return symbol - probs.length;
   }

   public int decodeReverseBitTree(short[] probs) throws IOException
   {
      int symbol = 1;
      int bitCount = 0;
      int result = 0;

      do
      {
         int bit = decodeBit(probs, symbol);
         symbol = (symbol << 1) | bit;
         // Bits are placed least significant first, the reverse of decodeBitTree.
         result |= bit << bitCount++;
      } while (symbol < probs.length);

      return result;
   }

   public int decodeDirectBits(int bitCount) throws IOException
   {
      int result = 0;

      // The loop body runs before the test, so bitCount must be at least 1. Each pass yields one
      // equally likely bit, most significant first.
      do
      {
         normalize();

         range >>>= 1;
         // t is the sign bit of code-range. When t is 0, range is subtracted from code and bit 1
         // is recorded; when t is 1, code stays and bit 0 is recorded.
         int t = (code - range) >>> 31;
         code -= range & (t - 1);
         result = (result << 1) | (1 - t);
      } while (--bitCount != 0);

      return result;
   }
}
