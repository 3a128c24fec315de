package VelviMex;

/**
 * Receives encoded bytes chunk by chunk.
 */
interface ChunkSink
{
  /**
   * Only len bytes from index start belong to this chunk.
   */
  void append(byte[] bytes, int start, int len) throws Exception;
}
