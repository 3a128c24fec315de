package VelviMex;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the OpenPGP packets (RFC 4880 section 4): a type and a body. A packet is either held
 * whole (the body is decoded by readFrom on first use and encoded by writeTo) or streamed
 * (dynamic): then writeTo/readFrom handle only the fixed fields, and the rest of the body passes
 * through writeChunk/readChunk in partial body lengths.
 */
public abstract class DataElement
{
	/** Streamed body part, at most 131072 bytes (the most a readChunk reads) */
	protected byte[] chunk = new byte[131072];
	/**
	 * The first octet of chunk that readChunk filled or writeChunk is to take.
	 */
	protected int chunkOffset;
	/**
	 * How many octets of chunk, from chunkOffset, are in use; 0 marks the end of a streamed read.
	 */
	protected int chunkLength;
	protected TextBuilder text = new TextBuilder();

	// parts of 8192 octets (partial body length octet 224 + 13) when streaming a write
	private static final int PART_BITS = 13;

	private int type;
	private boolean dynamic = false;
	private boolean modified = false;
	/**
	 * A packet built in code has nothing to decode; only decode sets this false.
	 */
	private boolean loaded = true;
	private byte[] raw = null;
	/**
	 * Empty until decode stores the body read from a packet.
	 */
	private byte[] body = EmptyBytes.EMPTY;
	// where readNumber/readBytes read the body from
	private InputStream source;
	// packet input while reading, the octets left in the current body part, and whether more parts follow
	private InputStream in;
	private long partLeft = 0;
	private boolean morePartsFollow = false;
	// an old-format packet of indeterminate length runs to the end of the input
	private boolean toEnd = false;
	// packet output while streaming a write, and the body octets not yet sent as a part
	private OutputStream out;
	private Counter pending = new Counter();

	protected void setType(int type)
	{
		this.type = type;
	}

	public int getVersion()
	{
		return 0;
	}

	/**
	 * Decodes the body read by decode, if not done yet.
	 */
	protected void ensureLoaded()
	{
		if(loaded)
		{
			return;
		}
		// Set before readFrom, so that a getter readFrom calls does not decode the body again.
		loaded = true;
		source = new ByteArrayInputStream(body);
		readFrom();
	}

	/**
	 * A modified packet is encoded anew; an unmodified one read by decode is given back as read.
	 */
	protected void markModified()
	{
		modified = true;
	}

	protected boolean isDynamic()
	{
		return dynamic;
	}

	/**
	 * True while a streamed body is read whose remaining length is known (no partial lengths follow).
	 */
	protected boolean hasDynamicLength()
	{
		// partLeft is the whole remaining body only when no partial part follows and the body does
		// not run to the end of the input.
		return dynamic && in != null && !morePartsFollow && !toEnd;
	}

	protected long getDynamicLength()
	{
		return partLeft;
	}

	protected abstract void writeTo(Counter buf) throws InvalidArgumentException;

	protected abstract void readFrom() throws InvalidArgumentException;

	protected void readChunk()
	{
		chunkLength = 0;
	}

	protected void writeChunk()
	{
		chunkLength = 0;
	}

	protected void finishWrite()
	{
	}

	/**
	 * Writes value as size octets, most significant first.
	 */
	protected void writeNumber(Counter buf, long value, int size)
	{
		// Only the low size octets of value are written: writeNumber(buf, 0x0102, 4) gives 00 00
		// 01 02.
		for(int i = size - 1; i >= 0; i--)
		{
			buf.appendByte((byte)(value >>> (8 * i)));
		}
	}

	protected long readNumber(int size)
	{
		long value = 0;
		try
		{
			for(int i = 0; i < size; i++)
			{
				int b = source.read();
				if(b < 0)
				{
					throw new EOFException();
				}
				value = (value << 8) | b;
			}
		}
		catch(IOException ex)
		{
			throw new InvalidArgumentException(ex, 130, "Packet data ends early.");
		}
		return value;
	}

	/**
	 * Reads count octets of the body into buf; -1 reads the rest of a held body (a streamed body
	 * is left to readChunk).
	 */
	protected void readBytes(Counter buf, int count)
	{
		// The rest of a streamed body is read by readChunk, not here.
		if(count < 0 && dynamic)
		{
			return;
		}
		try
		{
			byte[] b = count < 0 ? source.readAllBytes() : source.readNBytes(count);
			if(count >= 0 && b.length < count)
			{
				throw new EOFException();
			}
			buf.append(b, b.length);
		}
		catch(IOException ex)
		{
			throw new InvalidArgumentException(ex, 130, "Packet data ends early.");
		}
	}

	//********************************************************************
	//	Whole packets
	//********************************************************************

	/**
	 * The packet: header (new format) and body.
	 */
	public byte[] getEncoded()
	{
		// An unmodified decoded packet keeps its header format and length form exactly as read.
		if(raw != null && !modified)
		{
			return raw;
		}
		ensureLoaded();
		Counter content = new Counter();
		writeTo(content);
		Counter packet = new Counter();
		// New-format header: bits 7 and 6 set and the type in the low 6 bits, so the type must be
		// below 64.
		packet.appendByte((byte)(0xC0 | type));
		packet.append(lengthOctets(content.getLength()));
		packet.append(content.getBytes());
		return packet.getBytes();
	}

	/**
	 * Takes a packet (either header format, any body length form); the body is decoded when first
	 * used.
	 */
	public void decode(byte[] packet)
	{
		ByteArrayInputStream input = new ByteArrayInputStream(packet);
		try
		{
			readHeader(input);
			// Reads every body part through readBody, joining partial lengths into one body.
			body = new DataElementInputStream(this).readAllBytes();
		}
		catch(IOException ex)
		{
			throw new InvalidArgumentException(ex, 130, "Packet data ends early.");
		}
		// raw keeps only the octets this packet used; any octets after it in the array are cut
		// off.
		raw = java.util.Arrays.copyOf(packet, packet.length - input.available());
		in = null;
		// The body is decoded later, on first use, by ensureLoaded.
		loaded = false;
		modified = false;
	}

	//********************************************************************
	//	Streamed packets
	//********************************************************************

	/**
	 * Writes the packet to target with the data read from data as its streamed body.
	 */
	public void writeStream(InputStream data, OutputStream target) throws IOException
	{
		out = target;
		// Each write starts with no pending body octets.
		pending.clear();
		dynamic = true;
		try
		{
			// The header goes out first; each part that follows carries its own length octets.
			target.write(0xC0 | type);
			Counter fixed = new Counter();
			writeTo(fixed);
			// The fixed fields pass through the same part buffering as the streamed data, ahead of
			// it.
			writeBody(fixed.getBytes(), 0, fixed.getLength());
			int n;
			while((n = data.read(chunk, 0, chunk.length)) > 0)
			{
				chunkOffset = 0;
				chunkLength = n;
				writeChunk();
			}
			// finishWrite runs before the last part is sent, so what it passes to writeBody still
			// goes into the packet.
			finishWrite();
			// The last part has a definite length and so ends the packet: 20000 body octets go out
			// as two 8192-octet parts and a last part of 3616 octets.
			target.write(lengthOctets(pending.getLength()));
			target.write(pending.getBytes());
		}
		finally
		{
			// Reset even on failure, so later reads and encodes of this packet are not taken as
			// streamed.
			dynamic = false;
			out = null;
		}
	}

	/**
	 * Reads a packet from source, its fixed fields by readFrom and the rest of the body by
	 * readChunk, which goes to data.
	 */
	public void readStream(InputStream packet, OutputStream data) throws IOException
	{
		readHeader(packet);
		dynamic = true;
		// A streamed read decodes the fixed fields at once below, so there is nothing left for
		// ensureLoaded to do.
		loaded = true;
		try
		{
			source = new DataElementInputStream(this);
			readFrom();
			// readChunk runs at least once; the first empty chunk ends the body.
			do
			{
				readChunk();
				data.write(chunk, chunkOffset, chunkLength);
			}
			while(chunkLength > 0);
		}
		finally
		{
			dynamic = false;
			in = null;
		}
	}

	// Body octets of a streamed write: sent on in parts of 2^PART_BITS octets, the rest kept for
	// the last part.
	void writeBody(byte[] b, int off, int len) throws IOException
	{
		pending.appendRange(b, off, off + len);
		// 1 << 13 = 8192 octets, sent with the partial length octet 224 + 13 = 237.
		int part = 1 << PART_BITS;
		while(pending.getLength() >= part)
		{
			byte[] all = pending.getBytes();
			out.write(224 + PART_BITS);
			out.write(all, 0, part);
			// Keeps the octets after the part just sent; fewer than 8192 are left for a later part
			// or the last one.
			pending.setRange(all, part, all.length - part);
		}
	}

	// Body octets of the packet being read, across partial body lengths; -1 at the end of the body.
	int readBody(byte[] b, int off, int len) throws IOException
	{
		// When a part is used up, the next length header is read, but only while partial lengths
		// say more parts follow.
		while(partLeft == 0)
		{
			if(!morePartsFollow)
			{
				return -1;
			}
			readLength(in);
		}
		// Reads no further than the current part, so the next length header is not taken as data.
		int n = in.read(b, off, (int)Math.min(len, partLeft));
		if(n < 0)
		{
			// For an old-format packet of indeterminate length, the end of the input is the end of
			// the body.
			if(toEnd)
			{
				partLeft = 0;
				return -1;
			}
			throw new EOFException();
		}
		partLeft -= n;
		return n;
	}

	private void readHeader(InputStream packet) throws IOException
	{
		int tag = packet.read();
		if(tag < 0)
		{
			throw new EOFException();
		}
		if((tag & 0x80) == 0)
		{
			throw new InvalidArgumentException(130, "Not an OpenPGP packet header.");
		}
		in = packet;
		// Bit 6 clear (old format) with length type 3: for example, tag 0xA3 is type 8 running to
		// the end of the input.
		toEnd = (tag & 0x43) == 3;
		if((tag & 0x40) != 0)
		{
			type = tag & 0x3F;
			readLength(packet);
			return;
		}
		// old format: type in bits 5-2, then a 1, 2 or 4 octet length, or none (to the end)
		type = (tag >> 2) & 0x0F;
		morePartsFollow = false;
		// Running to the end, partLeft starts at Long.MAX_VALUE, so only the end of the input
		// bounds readBody.
		partLeft = toEnd ? Long.MAX_VALUE : 0;
		// Length types 0, 1 and 2 give 1, 2 and 4 length octets, read most significant first.
		for(int i = toEnd ? 0 : 1 << (tag & 3); i > 0; i--)
		{
			partLeft = (partLeft << 8) | octet(packet);
		}
	}

	// new format body length: one octet below 192, two below 224, 255 and four; 224-254 a partial length
	private void readLength(InputStream packet) throws IOException
	{
		int b = octet(packet);
		// 255 starts a four-octet length, not a partial one.
		morePartsFollow = b >= 224 && b < 255;
		if(b < 192)
		{
			partLeft = b;
		}
		else if(b < 224)
		{
			// Two octets 193 and 10 give ((193 - 192) << 8) + 10 + 192 = 458.
			partLeft = ((b - 192) << 8) + octet(packet) + 192;
		}
		else if(morePartsFollow)
		{
			// A partial part holds 2^(b & 31) octets: 237 gives 8192.
			partLeft = 1L << (b & 0x1F);
		}
		else
		{
			// The first octet is widened to long before the shift, so a top bit set does not make
			// the length negative.
			partLeft = ((long)octet(packet) << 24) | (octet(packet) << 16) | (octet(packet) << 8) | octet(packet);
		}
	}

	private static int octet(InputStream packet) throws IOException
	{
		int b = packet.read();
		if(b < 0)
		{
			throw new EOFException();
		}
		return b;
	}

	private static byte[] lengthOctets(int length)
	{
		if(length < 192)
		{
			return new byte[] { (byte)length };
		}
		// Two-octet lengths cover 192 to 8383: 1000 is written as 195, 40, since 1000 - 192 = 808
		// = 3 * 256 + 40.
		if(length < 8384)
		{
			return new byte[] { (byte)(((length - 192) >> 8) + 192), (byte)(length - 192) };
		}
		// Larger lengths take five octets: 255, then four octets most significant first.
		return new byte[] { (byte)255, (byte)(length >>> 24), (byte)(length >>> 16), (byte)(length >>> 8), (byte)length };
	}

	@Override
	public String toString()
	{
		// text is rebuilt on every call, so repeated calls do not pile up output.
		text = new TextBuilder();
		text.append("Packet Type: ");
		text.append(type);
		text.append("\r\n\tVersion: ");
		text.append(getVersion());
		return text.build();
	}
}
