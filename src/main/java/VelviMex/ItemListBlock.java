package VelviMex;

import java.util.Vector;

class ItemListBlock extends AsnElement
{
    Vector items;
  
    public ItemListBlock()
    {
        tag = 0x30;
        items = new Vector();
    }

    @Override
    protected int decodeContent(byte data[], int start)
    {
        int pos = start;
        
        // Elements are read to the end of the content length the header gives (with an indefinite
        // length, to the end of the array).
        int end = contentLength < 0 ? data.length : start + contentLength;
        while(pos < end)
        {  
            AsnSequence element = new AsnSequence();
            pos = element.decode(data, pos);
            items.add(element);
        }
        
        return finishDecode(data, pos);
    }

    @Override
    public void encode(AsnWriter writer)
    throws InvalidArgumentException
    {
        // Children are encoded into a buffer first so they can be wrapped with the tag and the
        // total length.
        AsnWriter tempbw = new AsnWriter();
        
        for(int i=0; i<items.size(); i++)
        {
            AsnSequence element = (AsnSequence)items.get(i);  
            element.encode(tempbw);
        }
        
        tempbw.wrap(tag);
        writer.write(tempbw.toByteArray());
    }
}
