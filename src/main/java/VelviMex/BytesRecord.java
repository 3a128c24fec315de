package VelviMex;

/**
 * A byte sequence entry with an optional tag.
 */
class BytesRecord {
    /**
     * The record entry data.
     */
    public byte[] data;
    /**
     * The optional tag; left null to omit it when writing.
     */
    public byte[] tag = null;

    public BytesRecord() {
       data = EmptyBytes.EMPTY;
    }

    /**
     * Reads the optional tag (0xA0) followed by the data field.
     */
    public void read(BinaryReader r, int field)   {
       r.expectTag(field);
       // The tag is read only when the next tag byte is 0xA0; otherwise it stays as it was.
       if(r.peekTag() == 0xA0) {
          tag = r.readBytes();
       }
       data = r.readBytes();
       r.endRecord();
    }

    /**
     * Writes the optional tag and the data field.
     */
    public void write(BinaryWriter w, int field)   {
       w.writeTag(field);
       // A null tag is left out on write, mirroring the optional read.
       if(tag != null) {
          w.writeBytes(tag);
       }
       w.writeBytes(data);
       w.endRecord();
    }
}
