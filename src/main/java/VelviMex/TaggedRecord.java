/*
 * Reads one record from a BinaryReader sequence: five fields in fixed order, then optional
 * trailing elements each recognised by its tag and tried only in the order shown, so an unexpected
 * tag makes every later check fail. Fields whose element is absent keep their declared defaults,
 * such as null for key, data, extra and entries.
 */
package VelviMex;

import java.util.Vector;

class TaggedRecord {

    public int version = 1;
    public String name = "";
    public PayloadHolder header = new PayloadHolder();
    public byte[] payload = EmptyBytes.EMPTY;
    public String label = "";
    public KeyData key = null;
    public boolean flag = false;
    public byte[] data = null;
    public ExtraData extra = null;
    public Vector<RecordEntry> entries = null;

    public void readFrom(BinaryReader reader) {
        reader.enterSequence();
        this.version = reader.readInteger();
        this.name = reader.readString();
        this.header.readFrom(reader);
        this.payload = reader.readBytes();
        this.label = reader.readText();
        // optional trailing elements, identified by their tags
        if (reader.hasMore()) {
            // No hasMore check is needed here, since the enclosing test has just confirmed another
            // element.
            if (reader.peekTag() == 48) {
                KeyData object = new KeyData();
                this.key = object;
                object.readFrom(reader);
            }
            if (reader.hasMore() && reader.peekTag() == 1) {
                this.flag = reader.readBoolean();
            }
            if (reader.hasMore() && reader.peekTag() == 2) {
                this.data = reader.readBytes();
            }
            if (reader.hasMore() && reader.peekTag() == 160) {
                // The tag-160 element wraps ExtraData, so it is entered before the inner read and
                // exited after it.
                reader.enterTagged(160);
                this.extra = new ExtraData();
                this.extra.readFrom(reader);
                reader.exitTagged();
            }
            if (reader.hasMore() && reader.peekTag() == 161) {
                this.entries = new Vector<RecordEntry>();
                // readAll is given tag 161 and fills the newly created vector.
                RecordEntry.readAll(reader, 161, this.entries);
            }
        }
        reader.exitSequence();
    }
}
