package VelviMex;

/**
 * A store of named property values.
 */
public interface PropertySource
{
  boolean containsSource(String source) throws Exception;

  /** The value, or null when the property is not set. */
  String getValue(String propertyName) throws Exception;

  void setValue(String propertyName, String value) throws Exception;

  void setIntValue(String propertyName, int value) throws Exception;

  void removeValue(String propertyName) throws Exception;
}
