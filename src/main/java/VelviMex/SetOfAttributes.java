/*
 * ASN.1 SET that encodes each element into a nested writer, wraps the bytes with the set tag and
 * writes the result to the output.
 */
package VelviMex;

class SetOfAttributes extends AsnSet {

    public SetOfAttributes() {
        // 49 is 0x31, the DER tag of a constructed SET.
        tag = 49;
    }

    @Override
    public void encode(AsnWriter out) throws InvalidArgumentException {
        AsnWriter inner = new AsnWriter();
        for (int i = 0; i < elements.size(); i++) {
            // An element that is not an AsnElement throws with code 222, and nothing is written to
            // out.
            if (!(elements.get(i) instanceof AsnElement)) {
                throw new InvalidArgumentException(222, "Type validation error in SetOfAttributeValues.");
            }
            ((AsnElement) elements.get(i)).encode(inner);
        }
        inner.wrap(tag);
        out.write(inner.toByteArray());
    }

    @Override
    protected AsnElement createElement() {
        return new AsnElement();
    }
}
