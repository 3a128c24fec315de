package VelviMex;

/**
 * One configuration request given to a component as text: "Name" reads a property, "Name=Value"
 * sets it. A connection ID may follow the name in brackets, "Name[ConnectionId]=Value", for
 * properties kept per connection. Names match without regard to case.
 */
class ConfigProperty
{
  private String name;
  private String value = "";
  private String connectionId = "";
  private boolean getter = true;

  public ConfigProperty(String text)
  {
    // Null is read as an empty name with no value, that is, a read.
    if (text == null) {
      text = "";
    }
    // The text is split at the first '=', so "A=b=c" sets A to "b=c". The value is not trimmed.
    int eq = text.indexOf('=');
    if (eq >= 0)
    {
      this.value = text.substring(eq + 1);
      this.getter = false;
      text = text.substring(0, eq);
    }
    text = text.trim();
    int open = text.indexOf('[');
    // A bracket counts only when the name ends with ']': "Key[conn1]" gives name "Key" and
    // connection ID "conn1", while "Key[conn" stays whole.
    if (open >= 0 && text.endsWith("]"))
    {
      this.connectionId = text.substring(open + 1, text.length() - 1).trim();
      text = text.substring(0, open).trim();
    }
    this.name = text;
  }

  public String getName()
  {
    return this.name;
  }

  public boolean hasName(String name)
  {
    return this.name.equalsIgnoreCase(name);
  }

  public boolean nameEquals(String name)
  {
    return hasName(name);
  }

  public boolean matches(String name)
  {
    return hasName(name);
  }

  public boolean isGetter()
  {
    return this.getter;
  }

  public boolean isGet()
  {
    return this.getter;
  }

  public boolean isQuery()
  {
    return this.getter;
  }

  public String getValue()
  {
    return this.value;
  }

  public String getStringValue()
  {
    return this.value;
  }

  public int getIntValue()
  {
    try {
      // Surrounding spaces are allowed. An empty or non-integer value is error 101.
      return Integer.parseInt(this.value.trim());
    } catch (NumberFormatException e) {
      throw new InvalidArgumentException(101, "Invalid value for " + this.name + ": " + this.value + ".");
    }
  }

  /**
   * "true", "yes", "on" and "1" are true, in any case; everything else is false.
   */
  public boolean getBooleanValue()
  {
    String v = this.value.trim();
    return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on") || v.equals("1");
  }

  public String getConnectionId()
  {
    return this.connectionId;
  }
}
