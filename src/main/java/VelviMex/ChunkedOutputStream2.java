package VelviMex;

import java.io.IOException;

/**
 * Buffers output as chunks, each with a 4-byte header of a 3-byte little-endian length followed by
 * a type byte.
 */
final class ChunkedOutputStream2 extends BaseOutputStream {
  private int count = 0;
  private byte[] buffer;
  private int chunkPos = 0;
  private int headerPos = 0;
  private int chunkSize;
  private final TaskContext sink;

  /**
   * Maximum chunk size; the chunk length is stored in three bytes of the chunk header.
   */
  private static int MAX_CHUNK = 0xFFFFFF; // 16M

  /**
   * Creates a new chunked byte stream with the specified initial size.
   *
   * @param bufferSize the initial size in bytes.
   */
  public ChunkedOutputStream2(int bufferSize, TaskContext sink) {
    // A chunk can never be longer than the 3-byte length field allows.
    chunkSize = Math.min(bufferSize, MAX_CHUNK);
    count = 0;
    // Four extra bytes leave room for the first chunk header.
    buffer = new byte[bufferSize + 4];
    this.sink = sink;
  }


  public void writeHeader(int headerType) throws IOException {
    // Grows the buffer so that a full chunk fits after the new header.
    if ((buffer.length - count) < chunkSize + 4) {
      byte[] newArray = new byte[buffer.length * 2];

      System.arraycopy(buffer, 0, newArray, 0, count);

      buffer = newArray;
    }

    // The length bytes start at zero and are filled in by writeLength as data arrives.
    buffer[count] = 0;
    buffer[count + 1] = 0;
    buffer[count + 2] = 0;
    buffer[count + 3] = (byte) (headerType & 255);
    headerPos = count;
    chunkPos = 0;
    count += 4;
  }

  private void writeLength(int l) {
    buffer[headerPos] = (byte) (0xff & l);
    buffer[headerPos + 1] = (byte) (0xff & (l >>> 8));
    buffer[headerPos + 2] = (byte) (0xff & (l >>> 16));
  }

  /**
   * Writes the specified byte array to this byte stream.
   *
   * @param dataIn the bytes to be written.
   * @param off the start offset in the byte array.
   * @param len the number of bytes to write.
   * @exception IOException If an I/O error has occurred.
   */
  @Override
  public void write(byte[] dataIn, int off, int len) throws IOException {
    if (len == 0 || dataIn == null) return;

    int srcIndex = off;
    int bytesLeft = len;
    int bytesToCopy;

    while (bytesLeft > 0) {
      // Room left in the current chunk.
      bytesToCopy = this.chunkSize - chunkPos;

      if (bytesLeft > bytesToCopy) {
        // The first overflow raises the chunk size to MAX_CHUNK and reallocates, then the loop
        // tries again with the larger limit.
        if (this.chunkSize != MAX_CHUNK) {
          this.chunkSize = MAX_CHUNK;

          byte[] newArray = new byte[this.count + this.chunkSize + 4];
          System.arraycopy(this.buffer, 0, newArray, 0, this.count);
          this.buffer = newArray;

          continue;
        }
        else {
          // Fills the chunk, writes its length as full, and opens a new chunk of the sink's packet
          // type.
          System.arraycopy(dataIn, srcIndex, this.buffer, this.count,
              bytesToCopy);
          this.writeLength(MAX_CHUNK);
          bytesLeft -= bytesToCopy;
          srcIndex += bytesToCopy;
          this.count += bytesToCopy;
          this.writeHeader(sink.getPacketType());
        }
      }
      else {
        System.arraycopy(dataIn, srcIndex, this.buffer, this.count,
            bytesLeft);
        this.chunkPos += bytesLeft;
        // Rewrites the length on every write so the header always matches the bytes written so
        // far.
        this.writeLength(this.chunkPos);
        this.count += bytesLeft;

        break;
      }
    }
  }

  public int size() throws IOException {
    return (this.count);
  }

  @Override
  public byte[] toByteArray() throws IOException {
    // Returns the backing array, which is longer than size(); only the first size() bytes are
    // valid.
    return this.buffer;
  }

  /**
   * Resets the output stream, making it empty again. This allows the existing byte array to be reused.
   */
  public void reset() throws IOException {
    // Earlier bytes stay in the buffer and are overwritten by later writes.
    this.count = 0;
  }
}
