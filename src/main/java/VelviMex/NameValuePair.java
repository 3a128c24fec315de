/*
 * Pairs a name with its values; the array is stored and returned as given, not copied.
 */
package VelviMex;

public class NameValuePair
{
  private String name;
  private String[] values;
  
  public NameValuePair(String name, String[] values)
  {
    this.name = name;
    this.values = values;
  }
  
  public String getName()
  {
    return name;
  }
  
  public String[] getValues()
  {
    return values;
  }
}
