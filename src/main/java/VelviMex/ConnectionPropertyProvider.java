package VelviMex;

/**
 * Supplies a connection property table: one flat array, 19 strings a property (name, display name,
 * type, default, allowed values, description, ...).
 */
public interface ConnectionPropertyProvider
{
  /**
   * The length is a multiple of 19, and property i starts at index 19 * i.
   */
  public String[] getConnectionProperties();
}
