package VelviMex;

/**
 * A {@link PointerNode} in a memory block that also has a slot word (offset 8) after its value and
 * next address.
 */
class MemoryWriter extends PointerNode
{
  public MemoryWriter(MemoryBlock memory, int address)
  {
    super(memory, address);
  }

  public void setSlot(int slot)
  {
    // The mask stores a negative slot as its unsigned 32-bit word.
    memory.write(address + 8, slot & 0xFFFFFFFFL);
  }
}
