/*
 * ASN value with tag 12 that writes its value tagged with that tag.
 */
package VelviMex;

class StatusCodeMessage extends AsnValue
{
    public StatusCodeMessage() {
        this.tag = 12;
    }
    
    @Override
    public void write(final AsnWriter asnWriter) throws InvalidArgumentException {
        asnWriter.writeTagged(this.value, this.tag);
    }
}
