/*
 * Holds a field set and a raw byte payload, read and written in the same order inside begin/end
 * brackets.
 */
package VelviMex;

class FieldPayload {
    public FieldSet fields = new FieldSet();
    public byte[] payload = new byte[0];
    
    public void readFrom(BinaryReader reader) {
        reader.beginRead();
        this.fields.read(reader);
        // The payload comes after the fields, matching the order writeTo uses, so the two methods
        // must change together.
        this.payload = reader.readBytes();
        reader.endRead();
    }
    
    public void writeTo(BinaryWriter writer) {
        writer.beginWrite();
        this.fields.write(writer);
        writer.writeBytes(this.payload);
        writer.endWrite();
    }

}
