/*
 * Holds a block of compressed bytes together with the code of the algorithm that produced it, and
 * converts between plain and compressed form. compress and decompress work on the whole in-memory
 * buffer at once. readChunk, writeChunk and finishWrite instead stream data through a decoder or
 * encoder chain, built on first use around this element's own stream wrappers. Algorithm codes 1,
 * 2 and 3 select the deflate, packed and block streams. writeTo and readFrom store the algorithm
 * as one byte followed by the data.
 */
package VelviMex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CompressionData extends DataElement
{
	/**
	 * Created lazily by readChunk and then reused for every later chunk.
	 */
	InputStream inputStream;
	/**
	 * Created lazily by writeChunk and closed by finishWrite, which flushes whatever the encoder
	 * still holds.
	 */
	OutputStream outputStream;

	private byte algorithm;
	/**
	 * Read only when compress or writeChunk creates an encoder; writeChunk builds its encoder
	 * once, so changing the level after the first chunk does not affect that stream.
	 */
	private int compressionLevel;
	private Counter buffer = new Counter();

	public CompressionData()
	{
		// Sets element type code 8, with algorithm 1 at level 4 as the defaults.
		super.setType(8);
		algorithm = 1;
		compressionLevel = 4;
		inputStream = null;
		outputStream = null;
	}

	public byte getAlgorithm()
	{
		// Loads the element's content first, so the stored algorithm is returned rather than the
		// constructor default.
		ensureLoaded();
		return algorithm;
	}
	
	public void setAlgorithm(byte value)
	{
		// Only an actual change marks the element modified.
		if(algorithm != value)
		{
			algorithm = value;
			markModified();
		}
	}
	
	public byte[] getData()
	{
		ensureLoaded();
		return buffer.getBytes();
	}
	
	public int getLength()
	{
		ensureLoaded();
		return buffer.getLength();
	}
	
	public void appendData(byte[] data, int len)
	{
		buffer.put(data, len);
		markModified();
	}
	
	/**
	 * Unlike setAlgorithm, this does not mark the element modified.
	 */
	public void setCompressionLevel(int value)
	{
		compressionLevel = value;
	}

	@Override
	public int getVersion()
	{
		return 1;
	}

	/**
	 * Decodes the whole stored buffer and passes the output to sb in reads of up to 64 KiB; an
	 * algorithm code other than 1 to 3 copies the stored bytes unchanged. An IOException becomes
	 * InvalidArgumentException code 132.
	 */
	public void decompress(Counter sb)
	{
		InputStream ins = null;
		try
		{
			ins = new ByteArrayInputStream(this.getData());
			switch(this.getAlgorithm())
			{
				case 1:
					ins = new DeflateInputStream(ins);
					break;
					
				case 2:
					ins = new PackedInputStream(ins);
					break;
					
				case 3:
				{
					ins = new BlockInputStream(ins, new BlockDecoder(), 4096, 0, false);
					break;
				}
			}
			byte[] buf = new byte[65536];
			int byteCount;
			// read returns -1 at end of stream, and the loop also stops on a zero-length read.
			while((byteCount = ins.read(buf, 0, buf.length)) > 0)
			{
				sb.append(buf, byteCount);
			}
			ins.close();
		}
		catch(IOException ex)
		{
			throw new InvalidArgumentException(ex, 132, "Decompress data failed.");
		}
	}
	
	/**
	 * Does nothing for a null array or a non-positive length. Otherwise it compresses the first
	 * len bytes in one pass with the current algorithm and level and hands the result to
	 * appendData; an IOException becomes code 133.
	 */
	public void compress(byte[] toCompress, int len)
	{
		if(toCompress == null || len <= 0)
		{
			return;
		}
		ByteArrayOutputStream byteOutputStream = null;
		OutputStream compressor = null;
		try
		{
			byteOutputStream = new ByteArrayOutputStream();
			switch(this.getAlgorithm())
			{
				case 1:
					compressor = new DeflateOutputStream(byteOutputStream);
					((DeflateOutputStream)compressor).setLevel(this.compressionLevel);
					break;
				case 2:
					compressor = new PackedOutputStream(byteOutputStream);
					((PackedOutputStream)compressor).setLevel(this.compressionLevel);
					break;
				case 3:
					compressor = new BlockOutputStream(byteOutputStream, this.compressionLevel, null);
					break;
				default:
					// no compression: the data is stored as is
					appendData(toCompress, len);
					return;
			}
			compressor.write(toCompress, 0, len);
			// Closing the compressor finishes its stream, so the output is complete before
			// toByteArray reads it.
			compressor.close();
			byte[] compressed = byteOutputStream.toByteArray();
			appendData(compressed, compressed.length);
		}
		catch(IOException ex)
		{
			throw new InvalidArgumentException(ex, 133, "Compress data failed.");
		}
	}
	
	/**
	 * Fills chunk with up to 131072 decoded bytes from the stream chain; chunkLength stays 0 at
	 * end of data, and a -1 from read also closes the chain. Code 0 reads the stored bytes
	 * directly, and an unknown code throws code 132.
	 */
	@Override
	protected void readChunk()
	{
		try
		{
			if(this.inputStream == null)
			{
				DataElementInputStream streamWrapper = new DataElementInputStream(this);
				switch(this.getAlgorithm())
				{
					case 0:
					{
						this.inputStream = streamWrapper;
						break;
					}
					case 1:
					{
						this.inputStream = new DeflateInputStream(streamWrapper);
						break;
					}
					case 2:
					{
						this.inputStream = new PackedInputStream(streamWrapper);
						break;
					}
					case 3:
					{
						this.inputStream = new BlockInputStream(streamWrapper, new BlockDecoder(), 4096, 0, false);
						break;
					}
					default:
					{
						throw new InvalidArgumentException(132, "Unsupported compression algorithm.");
					}
				}
			}
			// Reset first so that a read returning 0 or -1 leaves an empty chunk.
			this.chunkOffset = 0;
			this.chunkLength = 0;
			int had = this.inputStream.read(this.chunk, 0, 131072);
			if(had > 0)
			{
				chunkLength = had;
			}
			else if(had < 0)
			{
				this.inputStream.close();
			}
		}
		catch(IOException ex)
		{
			throw new InvalidArgumentException(ex, 132, "Decompress data failed.");
		}
	}
	
	/**
	 * Pushes the chunkLength bytes held in chunk through the encoder and resets chunkLength to 0
	 * for the next fill; the encoder is built on the first call from the current algorithm and
	 * level.
	 */
	@Override
	protected void writeChunk()
	{
		try
		{
			if(this.outputStream == null)
			{
				DataElementOutputStream streamWrapper = new DataElementOutputStream(this);
				switch(this.getAlgorithm())
				{
					case 0:
					{
						this.outputStream = streamWrapper;
						break;
					}
					case 1:
					{
						this.outputStream = new DeflateOutputStream(streamWrapper);
						((DeflateOutputStream)this.outputStream).setLevel(this.compressionLevel);
						break;
					}
					case 2:
					{
						this.outputStream = new PackedOutputStream(streamWrapper);
						((PackedOutputStream)this.outputStream).setLevel(this.compressionLevel);
						break;
					}
					case 3:
					{
						this.outputStream = new BlockOutputStream(streamWrapper, this.compressionLevel, null);
						break;
					}
					default:
					{
						throw new InvalidArgumentException(133, "Unsupported compression algorithm.");
					}
				}
			}
			this.outputStream.write(this.chunk, 0, this.chunkLength);
			this.chunkLength = 0;
		}
		catch(IOException ex)
		{
			throw new InvalidArgumentException(ex, 133, "Compress data failed.");
		}
	}
	
	/**
	 * outputStream is assigned only by writeChunk, so writeChunk must run at least once before
	 * this.
	 */
	@Override
	protected void finishWrite()
	{
		try
		{
			this.outputStream.close();
		}
		catch(IOException ex)
		{
			throw new InvalidArgumentException(ex, 133, "Compress data failed.");
		}
	}
	
	/**
	 * A dynamic element writes only its algorithm byte; otherwise the buffer must hold at least
	 * one byte or error 131 is raised.
	 */
	@Override
	protected void writeTo(Counter buf)
		 throws InvalidArgumentException
	{
		writeNumber(buf, this.algorithm, 1);
		if(isDynamic())
		{
			return;
		}
		if(this.buffer.getLength() <= 0)
		{
			throw new InvalidArgumentException(131, TextUtil.getErrorMessage(131));
		}
		buf.append(this.buffer.getBytes(), this.buffer.getLength());
	}
	
	@Override
	protected void readFrom()
		 throws InvalidArgumentException
	{
		// Reads the algorithm byte written by writeTo, then clears the buffer and refills it with
		// the stored bytes.
		this.algorithm = (byte)readNumber(1);
		this.buffer.clear();
		this.readBytes(this.buffer, -1);
	}
	
	@Override
	public String toString()
	{
		String uValue = super.toString();
		this.text.append("\r\n\tCompression Algorithm: ");
		this.text.append(TextUtil.getCompressionName(getAlgorithm()));
		this.text.append("\r\n\tCompressed Data: ");
		// Dynamic data is not loaded for display; only a placeholder is shown, plus the length
		// when one is known.
		if(this.hasDynamicLength() || this.isDynamic())
		{
			this.text.append("[Dynamic Data]");
			if(this.hasDynamicLength())
			{
				this.text.append(", len = ");
				this.text.append(this.getDynamicLength());
			}
		}
		else
		{
			TextUtil.appendBytes(getData(), getLength(), this.text);
		}
		uValue = this.text.build();
		return uValue;
	}
}
