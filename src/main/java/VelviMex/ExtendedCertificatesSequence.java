/*
 * A constructed ASN element with tag number 49 whose children are created as CertificateChoice and
 * encoded into a scratch writer.
 */
package VelviMex;

class ExtendedCertificatesSequence extends AsnConstructed
{
	
	public ExtendedCertificatesSequence()
	{
		super();
		tagNumber = 49;
	}
	
	@Override
	public void encode(AsnWriter w) throws InvalidArgumentException 
	{
		AsnWriter w2 = new AsnWriter();
		
		for (int i = 0; i < elements.size(); i++)
		{
			if (!(elements.get(i) instanceof AsnElement))
				throw new InvalidArgumentException(222, "Type validation error in ExtendedCertificatesAndCertificates.");
			
			((CertificateChoice)elements.get(i)).encode(w2);
		}
		
		// The tag is written after the children's bytes, and the combined bytes then go to the
		// caller's writer.
		w2.writeTag(tagNumber);
		w.writeBytes(w2.toByteArray());
		
	}
	
	@Override
	protected AsnElement createElement ()
	{
		return new CertificateChoice();
	}
	
}
