package VelviMex;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * Puts received QUIC stream data back in order: data at the expected offset is readable at once,
 * data beyond it waits until the gap is filled.
 */
public class ReassemblyBuffer
{
  /**
   * Everything before this offset has been moved to ready. Data is in order only when it starts at
   * or before it.
   */
  private long expectedOffset = 0L;
  /**
   * Data past a gap, keyed by start offset. Only the first data at a given offset is kept.
   */
  private final TreeMap<Long, byte[]> waiting = new TreeMap<Long, byte[]>();
  private final ByteArrayOutputStream ready = new ByteArrayOutputStream();

  /** Returns -1 for data already had, 1 for data beyond a gap, 0 for data in order. */
  public int insert(long offset, byte[] data)
  {
    // Data that ends at or before the expected offset adds nothing. Empty data is let through and
    // never changes the offset.
    if (offset + data.length <= expectedOffset && data.length > 0) {
      return -1;
    }
    if (offset > expectedOffset)
    {
      // A repeat at an offset that is already waiting is dropped, even if its length differs.
      if (waiting.containsKey(offset)) {
        return -1;
      }
      waiting.put(offset, data);
      return 1;
    }
    take(offset, data);
    Map.Entry<Long, byte[]> next;
    // Filling the gap can make waiting data contiguous, so drain in offset order. Entries already
    // covered are dropped by take.
    while ((next = waiting.firstEntry()) != null && next.getKey() <= expectedOffset)
    {
      waiting.remove(next.getKey());
      take(next.getKey(), next.getValue());
    }
    return 0;
  }

  private void take(long offset, byte[] data)
  {
    // Trims the part already had. E.g. expected 100, offset 90, length 30: skip 10, write 20
    // bytes, expected becomes 120.
    int skip = (int)(expectedOffset - offset);
    if (skip < data.length)
    {
      ready.write(data, skip, data.length - skip);
      expectedOffset = offset + data.length;
    }
  }

  public long getExpectedOffset()
  {
    return expectedOffset;
  }

  /** The data readable in order since the last call. */
  public byte[] readContiguous()
  {
    byte[] b = ready.toByteArray();
    ready.reset();
    return b;
  }

  /** Drops all data received and not yet read. */
  public void reset()
  {
    waiting.clear();
    ready.reset();
  }
}
