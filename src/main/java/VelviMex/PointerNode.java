/*
 * Singly linked list node stored either in a MemoryBlock at an address, with its value at offset 0
 * and the next node's address at offset 4, or in two local fields when there is no block. A stored
 * next address of 0 means no successor. push and pop treat the node as a list head whose value
 * counts the entries linked behind it.
 */
package VelviMex;

class PointerNode {
  MemoryBlock memory;
  int address;

  private long localValue;
  private PointerNode localNext;

  //without a memory block, value and next are kept in local fields

  public PointerNode() {
      memory = null;
  }

  public PointerNode(MemoryBlock mem, int addr) {
    memory = mem;
    address = addr;
  }

  public long getValue() {
    if(memory == null) {
      return localValue;
    }

    return memory.read(address + 0);
  }

  public void setValue(long newValue) {
    if (memory == null) {
      localValue = newValue;

      return;
    }

    memory.write(address + 0, newValue);
  }

  public PointerNode getNext() {
    if(memory == null) {
      return localNext;
    }

    // Each call builds a new PointerNode over the same block, so two calls return different
    // objects for the same address.
    int v = (int)memory.read(address + 4);

    if(v == 0) {
      return null;
    }

    return new PointerNode(memory, v);
  }

  public void setNext(PointerNode newNext) {
    if(newNext != null && newNext.address == 20952968) {
    }

    if(memory == null) {
      localNext = newNext;
    } else {
      // In block mode only the successor's address is stored, so the successor must live in the
      // same block for getNext to find it.
      memory.write(address + 4, newNext == null ? 0L : newNext.address);
    }
  }

  public boolean hasNext() {
    PointerNode next = getNext();

    return next != null;
  }

  public void insertAfter(PointerNode newNode) {
    newNode.setNext(getNext());
    setNext(newNode);
  }

  public void removeNext() {
    // Requires a successor: with none, getNext() returns null and the call throws
    // NullPointerException.
    setNext(getNext().getNext());
  }

  public MemoryRef pop() {
    PointerNode nextNode = getNext();

    removeNext();
    // Unlinks the first entry and lowers the head's count by one; the same precondition as
    // removeNext applies.
    setValue(getValue() - 1);

    return toRef(nextNode);
  }

  public static MemoryRef toRef(PointerNode node) {
    return new MemoryRef(node.memory, node.address);
  }

  public void push(MemoryRef ref, int threadId) {
    MemoryWriter writer = MemoryRef.toWriter(ref);

    // The ref's node is linked straight after the head, then gets the fixed value and the thread
    // slot, and the head count rises by one.
    insertAfter(writer);

    writer.setValue(4294967295L);
    writer.setSlot(threadId);

    setValue(getValue() + 1);
  }
}
