/*
 * Encodes and decodes a sequence with tag 48 made of a key block, a value block written only when
 * marked present, and a tail block. Decoding stops and returns the current offset as soon as any
 * sub-block is not yet fully decoded, and it remembers the presence flag across calls.
 */
package VelviMex;

/**
 * Block codec made of a key block, an optional value block and a tail block.
 */
class BlockCodec extends BaseCodec {
    /**
     * Set once the presence flag has been read, so a later call to decodeBody reuses the stored
     * decision instead of reading the flag byte again.
     */
    private boolean flagRead = false;
    KeyBlock keyBlock = new KeyBlock();
    BaseCodec valueBlock = new BaseCodec();
    TailBlock tailBlock = new TailBlock();

    public BlockCodec() {
        this.tag = 48;
        // The value block carries tag number 1, which sets it apart from the blocks around it.
        this.valueBlock.setTagNumber(1);
    }

    @Override
    public void encode(AsnWriter asn) throws InvalidArgumentException {
        AsnWriter bytes = new AsnWriter();
        this.keyBlock.encode(bytes);
        if (this.valueBlock.isPresent()) {
            this.valueBlock.encode(bytes);
        }
        this.tailBlock.encode(bytes);
        // The sequence is wrapped only after all children are written, so the outer tag covers the
        // key, the optional value and the tail.
        bytes.wrap(this.tag);
        asn.write(bytes.toByteArray());
    }

    @Override
    protected int decodeBody(byte[] In, int endIndex) {
        int i = this.keyBlock.decode(In, endIndex);
        if (!this.keyBlock.decoded) {
            return i;
        }
        if (!this.flagRead) {
            // With no flag byte available yet, decoding stops here and flagRead stays false, so a
            // later call tries the flag again.
            if (i >= In.length) {
                return i;
            }
            // a flag byte of 1 marks the value block as present
            int flagByte = readByte(In, i);
            if (flagByte == 1) {
                this.valueBlock.setPresent(true);
            } else {
                this.valueBlock.setPresent(false);
            }
            this.flagRead = true;
        }
        if (this.valueBlock.isPresent()) {
            i = this.valueBlock.decode(In, i);
        }
        int end = this.tailBlock.decode(In, i);
        if (!this.tailBlock.decoded) {
            return end;
        }
        return finishDecode(In, end);
    }
}
