/*
 * Reads one record from a BinaryReader in fixed order: a version, a header only when the next tag
 * is 0xA0, items until the reader reports none, a footer, and then an extension only when a
 * trailing 0xA1 tag follows.
 */
package VelviMex;

import java.util.Vector;

class StreamRecord
{
	public int version;
	public MemberListReader header;
	public Vector<StreamItem> items;
	public ProtoNamedField footer;
	public EntryTable extension; 

	public StreamRecord()
	{
		items = new Vector<StreamItem>();
		footer = new ProtoNamedField();
	}

	public void readFrom(BinaryReader reader)
	{
		reader.beginRecord();
		version = reader.readVersion();

		int tag = reader.readTag();
		if (tag == 0xA0)
		{
			header = new MemberListReader();
			header.read(reader, tag);
		}
			
		reader.beginItems();
		while (reader.hasNext())
		{
			StreamItem item = new StreamItem();
			item.readFrom(reader);
			items.add(item);
		}
		reader.endItems();

		footer.readFrom(reader);

		// Each tag read here or before the header is consumed even when it does not match, and the
		// field then stays null.
		if (reader.hasNext())
		{
			tag = reader.readTag();
			if (tag == 0xA1)
			{
				extension = new EntryTable();
				extension.version = tag;
				extension.readFrom(reader);
			}
		}
		reader.endRecord();
	}
}
