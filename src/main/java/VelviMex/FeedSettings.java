/*
 * Parse-node settings that hold a feed document whose root element name is set to "feed" at
 * construction. clone returns the base class's clone cast back to this type.
 */
package VelviMex;

public class FeedSettings extends ParseNodeBase
{
  private int rowCount = 0;
  private int columnCount = 0;
  private int offset = 0;
  private int limit = 0;
  private FeedDocument feedDocument = null;

  public boolean enabled = false;

  public FeedSettings()
  {
    feedDocument = new FeedDocument();
    feedDocument.setRootName("feed");
  }

  public FeedDocument getFeedDocument() {
    return feedDocument;
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    FeedSettings fs = (FeedSettings)super.clone();
    return fs;
  }
}
