package VelviMex;

import java.util.Vector;

/**
 * XML element node: namespace, local name, text, attributes ({@link FeedAttribute}) and child
 * elements.
 */
public class FeedDocument
{
  public String namespace = "";
  public String localName = "";
  public String text = "";
  /**
   * attributes holds FeedAttribute and children FeedDocument; getChild casts, so anything else
   * there fails with ClassCastException.
   */
  public Vector attributes = new Vector();
  public Vector children = new Vector();

  /** Names the element (the root element of a new document). */
  public void setRootName(String name)
  {
    // A null name becomes empty.
    localName = name == null ? "" : name;
  }

  public String getNamespace()
  {
    return namespace;
  }

  public String getLocalName()
  {
    return localName;
  }

  public String getText()
  {
    return text;
  }

  public int getChildCount()
  {
    return children.size();
  }

  public FeedDocument getChild(int index)
  {
    return (FeedDocument)children.get(index);
  }
}
