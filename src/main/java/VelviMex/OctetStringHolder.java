/*
 * Reads one tagged element holding an algorithm string followed by parameter bytes.
 */
package VelviMex;

class OctetStringHolder
{

	public String algorithm = "";
	public byte[] parameters = EmptyBytes.EMPTY;

	public void readFrom(BinaryReader reader, int tag)
	{
		reader.enter(tag);
		algorithm = reader.readString();
		parameters = reader.readBytes();
		reader.leave();
	}

}
