/*
 * Holds one of two message forms read from a BinaryReader. A tag of 0xA0 fills compound and hands
 * it the tag already read; any other tag fills scalar. On a fresh object the other field stays
 * null.
 */
package VelviMex;

class MessageUnion
{
	public ScalarMessage scalar = null;
	public CompoundMessage compound = null;
	
	//********************************************************************
	//
	//********************************************************************

	public void readFrom(BinaryReader reader)
	{
		int tag = reader.readTag();

		if (tag == 0xA0)
		{
			compound = new CompoundMessage();
			compound.readFrom(reader, tag);
		}
		else
		{
			scalar = new ScalarMessage();
			scalar.readFrom(reader);
		}
	}
}
