/*
 * Reads a structure opened with the given tag. An optional block tagged 160 fills memberList and
 * an optional block tagged 161 fills secondaryList, each read entry by entry until the block has
 * no more data. A list stays null when its block is absent, and the outer tag is exited in every
 * case.
 */
package VelviMex;

import java.util.Vector;

class MemberListReader {
  public Vector<MemberEntry> memberList = null;
  public Vector<SecondaryEntry> secondaryList = null;

  public void read(BinaryReader reader, int tag) {
    reader.enter(tag);
    if (reader.hasMore()) {
      if (reader.peekTag() == 160) {
        reader.enter(160);
        this.memberList = new Vector<>();

        while (reader.hasMore()) {
          MemberEntry entry = new MemberEntry();
          entry.read(reader);
          this.memberList.add(entry);
        }

        reader.exit();
      }

      if (reader.hasMore() && reader.peekTag() == 161) {
        reader.enter(161);
        this.secondaryList = new Vector<>();

        while (reader.hasMore()) {
          SecondaryEntry entry = new SecondaryEntry();
          entry.read(reader);
          this.secondaryList.add(entry);
        }

        reader.exit();
      }
    }

    reader.exit();
  }
}
