package VelviMex;

import java.util.Vector;

/** Provides named binary data items that are serialized together in one step. */
class EntryTable {
  private Vector<Section> entries = new Vector<Section>();
  /**
   * Format version handed to the reader and writer; the default is 49 unless the constructor is
   * given another.
   */
  public int version = 49;

  private BinaryWriter currentWriter = null;
  private Section currentEntry = null;

  public EntryTable() {
    this(49);
  }

  public EntryTable(int version) {
    this.version = version;
  }

  /** Initialize this table from the given reader. */
  public void readFrom(BinaryReader reader) {
    entries.clear();

    // Reading starts a fresh table, so any earlier entries are dropped before the stream is
    // parsed.
    reader.beginRead(version);

    // zero or more entries follow, each read as a Section

    while (reader.hasMoreEntries()) {
      Section e = new Section();
      e.readFrom(reader);

      entries.add(e);
    }

    reader.endRead();
  }

  public void read(BinaryReader reader) {
    readFrom(reader);
  }

  /** Save this table to the given writer. */
  public void writeTo(BinaryWriter writer) {
    writer.beginWrite(version);

    for (int n = 0; n < entries.size(); n++) {
      Section e = (Section) entries.get(n);

      e.writeTo(writer);
    }

    writer.endWrite();
  }

  /**
   * Returns the entry with the given name or null if no such entry exists.
   *
   * @param name is the name of the entry to look for.
   * @return The entry or null, if not found.
   */
  public Section find(String name) {
    // The first match is returned; put never checks names, so a later duplicate name is hidden.
    for (int n = 0, sz = entries.size(); n < sz; n++)
    {
      Section e = (Section) entries.get(n);

      // An entry with a null name throws here.
      if (e.name.equals(name)) return e;
    }

    return null;
  }

  /** Returns true if the table has an entry with the given name. */
  public boolean contains(String name) {
    return find(name) != null;
  }

  /** Append the given data under the given name. */
  public void put(String name, byte[] data) {
    Section e = new Section();

    e.name = name;
    e.data.add(data);

    entries.add(e);
  }

  /** Copy everything from the given entry table into this table. */
  public void copyFrom(EntryTable src) {
    version = src.version;
    entries.clear();
    // Section objects are shared with the source, not copied, so changing one changes both tables.
    entries.addAll(src.entries);
  }

  /**
   * Prepare and returns a new writer that can be used to add data under the given entry key. After
   * writes into that writer are done, you must call endEntry().
   */
  public BinaryWriter beginEntry(String key) {
    // Starting a new entry before endEntry drops the pending one without saving it.
    currentEntry = new Section();
    currentEntry.name = key;
    currentWriter = new BinaryWriter();

    return currentWriter;
  }

  public void endEntry() {
    // Calling this without a matching beginEntry does nothing.
    if (currentWriter == null || currentEntry == null) return;

    currentEntry.data.add(currentWriter.toByteArray());
    // An entry becomes visible only once ended, with everything its writer received stored as one
    // data block.
    entries.add(currentEntry);

    currentWriter = null;
    currentEntry = null;
  }

  public byte[] toBytes() {
    BinaryWriter w = new BinaryWriter();
    writeTo(w);

    return w.toByteArray();
  }
}
