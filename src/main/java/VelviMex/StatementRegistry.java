package VelviMex;

import java.sql.Statement;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps an entry for every open statement of the driver, found by the statement object. Statements
 * enter when they are created and leave when they are closed; the map holds them weakly, so an
 * abandoned statement does not stay in it.
 */
public class StatementRegistry
{
  /**
   * WeakHashMap is not thread-safe, so every access goes through the synchronized methods.
   */
  private static final Map<Statement, StatementWrapper> entries = new WeakHashMap<Statement, StatementWrapper>();

  public static synchronized void register(ShopifyStatement statement)
  {
    // Registering the same statement again replaces its entry.
    entries.put(statement, new StatementWrapper(statement));
  }

  /**
   * Removing a statement that is not registered does nothing.
   */
  public static synchronized void remove(Statement statement)
  {
    entries.remove(statement);
  }

  /**
   * Returns the entry of the statement, or null when the statement was not created by this driver
   * or is closed.
   */
  public static synchronized Object find(Statement statement)
  {
    // The entry is a StatementWrapper; callers cast it.
    return entries.get(statement);
  }
}
