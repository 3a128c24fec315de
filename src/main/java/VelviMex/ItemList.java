/*
 * Holds item descriptors read from a binary reader.
 */
package VelviMex;

import java.util.Vector;

class ItemList
{
  public Vector<ItemDesc> items;
  public ItemList()
  {
    items = new Vector<>();
  }
  public void readFrom(BinaryReader reader)
  {
    // Reads a start marker, then one ItemDesc per element until the reader reports no more, then
    // the end marker. Items are appended in order after any existing ones.
    reader.readStart();
    while (reader.hasNext())
    {
      ItemDesc item = new ItemDesc();
      item.readFrom(reader);
      items.add(item);
    }
    reader.readEnd();
  }
}
