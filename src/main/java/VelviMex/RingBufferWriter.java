/*
 * Bytes go into the buffer at _writePos; when it reaches capacity, flush sends the span from
 * _flushPos to the stream and wraps both positions to zero. reset must run before writing, and
 * open before the first flush that has data.
 */
package VelviMex;

import java.io.IOException;
import java.io.OutputStream;

// The RingBufferWriter class provides a simple ring mechanism for flushing a memory buffer
// to an output stream.

public class RingBufferWriter
{
	public RingBufferWriter()
	{
		_capacity = 0;
	}

	public void reset(final int capacity)
	{
		if ((_buffer == null) || (_capacity != capacity))
			_buffer = new byte[capacity];
		_capacity = capacity;
		_writePos = 0;
		_flushPos = 0;
	}

	public void open(OutputStream outs) throws IOException
	{
		close();
		_out = outs;
	}

	public void close() throws IOException
	{
		flush();
		_out = null;
	}

	public void discard(final boolean isFinal)
	{
		if (!isFinal)
		{
			_flushPos = 0;
			_writePos = 0;
		}
	}

	public void flush() throws IOException
	{
		final int size = _writePos - _flushPos;
		if (size == 0)
			return;
		_out.write(_buffer, _flushPos, size);
		if (_writePos >= _capacity)
			_writePos = 0;
		_flushPos = _writePos;
	}

	public void copyEarlier(int matchPos, int matchLength) throws IOException
	{
		// Starts matchPos + 1 bytes back, wrapping: capacity 8, write position 2 and matchPos 3
		// give j = -2 + 8 = 6, copying bytes 6, 7, then 0.
		int j = _writePos - matchPos - 1;
		if (j < 0)
			j += _capacity;
		for (; matchLength != 0; --matchLength)
		{
			if (j >= _capacity)
				j = 0;
			_buffer[_writePos++] = _buffer[j++];
			if (_writePos >= _capacity)
				flush();
		}
	}

	public void write(byte b) throws IOException
	{
		_buffer[_writePos++] = b;
		if (_writePos >= _capacity)
			flush();
	}

  public byte peek(final int distance)
  {
    // peek(0) returns the last byte written.
    int j = (_writePos - distance - 1);
    if (j < 0)
      j += _capacity;
    return _buffer[j];
  }

  byte[] _buffer;
	int _capacity = 0;
	int _writePos, _flushPos;
	OutputStream _out;
}
