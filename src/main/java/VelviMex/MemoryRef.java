package VelviMex;

/**
 * The address of a node in a {@link MemoryBlock}.
 */
class MemoryRef
{
  final MemoryBlock memory;
  final int address;

  public MemoryRef(MemoryBlock memory, int address)
  {
    this.memory = memory;
    this.address = address;
  }

  /** A node at the referenced address, through which its words are written. */
  public static MemoryWriter toWriter(MemoryRef ref)
  {
    // Each call makes a new writer on the same block and address.
    return new MemoryWriter(ref.memory, ref.address);
  }
}
