/*
 * Codes a symbol of numBits bits through a binary tree of adaptive probabilities held in probs,
 * passing each bit to the RangeEncoder together with its tree node. The instance methods walk the
 * tree most significant bit first, or least significant bit first in the reverse variants. The
 * price methods add up RangeEncoder.getPrice over the same node path without coding anything, and
 * the static methods do the reverse walk over a caller's array starting at start.
 */
package VelviMex;

import java.io.IOException;

// Sharable bit tree coder
public class BitTreeCoder
{
	short[] probs;
	int      numBits;

	public BitTreeCoder( int numBits )
	{
		this.numBits = numBits;
		// Node indices start at 1 and stay below 1 << numBits, so slot 0 is never used.
		probs = new short[1 << numBits];
	}

	public void reset()
	{
		RangeDecoder.initBitModels( probs );
	}

	public void encode( RangeEncoder rangeEncoder, int symbol ) throws IOException
	{
		// Example with numBits 3 and symbol 5 (binary 101): bits 1, 0 and 1 are coded at nodes 1,
		// 3 and 6, because each node is the prefix of bits seen so far with a leading 1.
		int m = 1;
		for (int bitIndex = numBits; bitIndex != 0;)
		{
			bitIndex--;
			int bit = (symbol >>> bitIndex) & 1;
			rangeEncoder.encode( probs, m, bit );
			m = (m << 1) | bit;
		}
	}

	public void encodeReverse( RangeEncoder rangeEncoder, int symbol ) throws IOException
	{
		int m = 1;
		for (int i = 0; i < numBits; i++)
		{
			int bit = symbol & 1;
			rangeEncoder.encode( probs, m, bit );
			m = (m << 1) | bit;
			symbol >>= 1;
		}
	}

	public int getPrice( int symbol )
	{
		int price = 0;
		int m = 1;
		for (int bitIndex = numBits; bitIndex != 0;)
		{
			bitIndex--;
			int bit = (symbol >>> bitIndex) & 1;
			price += RangeEncoder.getPrice( probs[m], bit );
			m = (m << 1) + bit;
		}
		return price;
	}

	public int getReversePrice( int symbol )
	{
		int price = 0;
		int m = 1;
		for (int i = numBits; i != 0; i--)
		{
			int bit = symbol & 1;
			symbol >>>= 1;
			price += RangeEncoder.getPrice( probs[m], bit );
			m = (m << 1) | bit;
		}
		return price;
	}

	public static int getPriceWithProbs( short[] probs, int start, int numBits, int symbol )
	{
		int price = 0;
		int m = 1;
		for (int i = numBits; i != 0; i--)
		{
			int bit = symbol & 1;
			symbol >>>= 1;
			price += RangeEncoder.getPrice( probs[start + m], bit );
			m = (m << 1) | bit;
		}
		return price;
	}

	public static void encodeWithProbs( short[] probs, int start, RangeEncoder rangeEncoder, int numBits, int symbol ) throws IOException
	{
		int m = 1;
		for (int i = 0; i < numBits; i++)
		{
			int bit = symbol & 1;
			rangeEncoder.encode( probs, start + m, bit );
			m = (m << 1) | bit;
			symbol >>= 1;
		}
	}
}
