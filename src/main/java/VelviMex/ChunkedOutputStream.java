package VelviMex;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream that collects input data and, once a threshold is reached, sends it to the sink (memory optimisation).
 */
class ChunkedOutputStream extends OutputStream {

  private Counter buffer;
  private BufferSink sink;

  /**
   * Constructor.
   *
   * @param sink receiver of the collected data
   */
  ChunkedOutputStream(BufferSink sink) {
    buffer = new Counter();
    this.sink = sink;
  }

  @Override
  public void write(int i) throws IOException {
    // Data is pushed to the sink once 131072 bytes are collected, so the buffer can overshoot by
    // one write's length.
    buffer.append((byte) i);
    if (buffer.size() >= 131072) {
      flush();
    }
  }

  @Override
  public void write(final byte[] inputBytes, final int off, final int len) throws IOException {
    buffer.appendBytes(ByteUtils.copyOf(inputBytes, off, len), len);
    if (buffer.size() >= 131072) {
      flush();
    }
  }

  @Override
  public void flush() throws IOException {
    if (buffer.size() > 0) {
      sink.send(buffer);
      buffer.clear();
    }
  }

  @Override
  public void close() throws IOException {
    // After the last flush an empty buffer is sent, so the sink always sees an empty send at
    // close.
    flush();
    buffer.clear();
    sink.send(buffer);
  }
}
