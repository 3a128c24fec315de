/*
 * Wraps a column name in an HTML anchor whose href is the first parameter, rejecting calls with no
 * parameters.
 */
package VelviMex;

public class HrefFunction
  extends ValueFunction
  implements Function
{
  @Override
  public String format(String columnName, String[] namespaces)
    throws ProtocolException
  {
    if (namespaces.length < 1)
    {
      throw new ProtocolException(
        StringUtils.nameOf(this), "You must set one parameter.");
    }

    return "<a href=\"" + namespaces[0] + "\">" + columnName + "</a>";
  }

}
