/*
 * Holds an algorithm identifier, a parameter byte string and an optional extra block. decode reads
 * them from one nested element in the same order that encode writes them.
 */
package VelviMex;

class DigestInfo
{

    public FieldSet algorithm;
    public byte[] parameters;
    public ExtraBlock extras;

    public DigestInfo()
    {
        this.algorithm = new FieldSet();
        this.parameters = EmptyBytes.EMPTY;
        this.extras = null;
    }

    public void decode(BinaryReader in)
    {
        in.beginRead();
        // Any tag other than 48 means the algorithm element is absent, so a fixed OID is set;
        // encode then always writes that algorithm out.
        if ( in.peekTag() == 48 ) {
            this.algorithm.decode(in);
        } else {
            // SHA-256
            this.algorithm.oid = "2.16.840.1.101.3.4.2.1";
        }
        this.parameters = in.readOctets();
        if ( in.hasRemaining() ) {
            this.extras = new ExtraBlock();
            this.extras.decode(in);
        }
        in.endRead();
    }

    public void encode(BinaryWriter out)
    {
        out.beginWrite();
        this.algorithm.encode(out);
        out.writeOctets(this.parameters);
        if ( this.extras != null ) {
            this.extras.encode(out);
        }
        out.endWrite();
    }
}
