/*
 * Holds one decoded entry: an integer tag, an optional object identifier, nested fields and raw
 * content, read in that order from the element that decodeFrom enters and leaves.
 */
package VelviMex;

class TlvEntry
{
    public int tag;
    public String objectIdentifier;
    public FieldSet children;
    public byte content[];

    public void decodeFrom(BinaryReader reader, int expectedTag)
    {
        reader.enter(expectedTag);
        tag = reader.readInt();
        // 6 is the tag of an object identifier
        if (reader.peekTag() == 6)
        {
            objectIdentifier = reader.readObjectIdentifier();
        }
        children.decode(reader);
        content = reader.readElement();
        reader.leave();
    }

    public TlvEntry()
    {
        tag = 0;
        objectIdentifier = null;
        // children starts non-null because decodeFrom decodes into it directly.
        children = new FieldSet();
        content = EmptyBytes.EMPTY;
    }
}
