package VelviMex;

import java.io.IOException;

/**
 * Receiver of the batches a {@link ChunkedOutputStream} collects; an empty batch marks the end.
 */
interface BufferSink
{
  /**
   * Receivers must treat an empty batch as the final call, not as data.
   */
  void send(Counter batch) throws IOException;
}
