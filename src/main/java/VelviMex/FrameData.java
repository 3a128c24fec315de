/*
 * Reads a sequence that holds a byte block and, only when more data follows inside that sequence,
 * an extension that parses itself from the same reader.
 */
package VelviMex;

class FrameData {
    public byte[] data = EmptyBytes.EMPTY;
    public FrameExtension extension = null;

    public void readFrom(BinaryReader reader) {
        reader.beginSequence();
        this.data = reader.readBytes();
        if (reader.hasMore()) {
            this.extension = new FrameExtension();
            this.extension.readFrom(reader);
        }
        reader.endSequence();
    }
}
