/*
 * Reads an encrypted-content sequence from a BinaryReader: an algorithm identifier string, then
 * optional content inside a [0] element.
 */
package VelviMex;

class EncryptedContentInfo 
{

	private static final String NESTED_CONTENT_OID = "1.2.840.113549.1.9.16.1.4";

	public String algorithm = "";
	public byte[] content = null;
	public TaggedRecord nested = null;

	public void readFrom(BinaryReader reader)
	{
		reader.enterSequence();
		algorithm = reader.readString();
		if (reader.hasNext())
		{

			// Read content as per the algorithm

			reader.enter(160); // [0] context-specific, constructed
			// For the nested-content identifier the octet string holds a TaggedRecord, parsed
			// first; any bytes after it become content.
			if (algorithm.equals(NESTED_CONTENT_OID))
			{
				reader.enter(4); // OCTET STRING
				reader.skipHeader();
				nested = new TaggedRecord();
				nested.readFrom(reader);
				content = reader.readRemainingBytes();
				reader.leave();
			}
			else
			{
				content = reader.readOctets();
			}
			reader.leave();
		}
		reader.leaveSequence();
	}

}
