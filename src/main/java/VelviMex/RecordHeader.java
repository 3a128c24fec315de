/*
 * Reads and writes a record header laid out in this order: an int lsn, a 32-byte prefix, a
 * one-byte length with that many payload bytes, an int row count, a flag byte and a property set.
 * Getters read numbered properties, falling back to a default when one is absent.
 */
package VelviMex;

class RecordHeader {
    public int lsn = 0;
    public byte[] prefix = Constants.EMPTY_BYTES;
    public byte[] payload = Constants.EMPTY_BYTES;
    public int rowCount = 0;
    public byte flags = 0;
    public PropertySet properties = new PropertySet();

    public void parse(byte[] lr, int[] index) {
        ByteCodec reader = new ByteCodec(lr, index[0], lr.length - index[0]);
        lsn = reader.readInt();
        prefix = reader.readBytes(32);
        payload = reader.readBytes(reader.readByte() & 0xFF);
        rowCount = reader.readInt();
        flags = reader.readByte();
        // Properties are read only when at least two bytes remain after the flag byte.
        if (reader.remaining() >= 2)
            properties.read(reader);
        index[0] += reader.position();
    }

    /** Reads the header from an OCTET STRING holding the layout above. */
    public void read(BinaryReader reader) {
        parse(reader.readBytes(), new int[] { 0 });
    }

    public byte[] toBytes() {
        ByteCodec writer = new ByteCodec();
        writer.writeInt(lsn);
        // The prefix is written without a length, so it must be exactly 32 bytes for parse to read
        // it back.
        writer.writeBytes(prefix);
        if (payload != null && payload.length>0) {
            // The length is written as one byte and read back unsigned, so payloads of 0 to 255
            // bytes round-trip.
            writer.writeByte(payload.length);
            writer.writeBytes(payload);
        } else writer.writeByte(0);
        writer.writeInt(rowCount);
        writer.putByte(flags);
        writer.writeBytes(properties.toBytes());
        return writer.toByteArray();
    }

    public boolean hasProperty(int n) {
        return properties.contains(n);
    }

    public int getSequence() {
        Property bitBb = properties.get(43);
        return (bitBb==null) ? lsn : bitBb.getInt();
    }

    public int getPageSize() {
        Property bitBb = properties.get(41);
        return (bitBb==null) ? -1 : bitBb.getShort();
    }

    public int getCompression() {
        // Property 51 serves both the compression type code and the key info.
        Property bitBb = properties.get(51);
        return (bitBb==null) ? -1 : bitBb.getTypeCode();
    }


    public KeyInfo getKeyInfo() {
        Property bitBb = properties.get(51);
        return (bitBb==null) ? null : bitBb.getKeyInfo();
    }

    public byte[] getIdentityBytes() {
        Property bitBb = properties.get(44);
        return (bitBb==null) ? Constants.EMPTY_BYTES : bitBb.getBytes();
    }

}
