package VelviMex;

import java.util.ArrayList;

/**
 * The name resolver of a connection that the batch strategies ask for a table's bulk
 * capabilities: BULK_INSERT, BULK_UPDATE and BULK_DELETE for each operation whose mutation the
 * table configures with a list argument (other:insertMutationConfig "productId:ID!,variants:[...]"),
 * which takes many rows in one call.
 */
class BulkCapabilities implements NameResolver
{
  private static final String[] OPERATIONS = { "insert", "update", "delete" };

  private final DataConnection connection;

  public BulkCapabilities(DataConnection connection)
  {
    this.connection = connection;
  }

  /** The capabilities of the table of the context block; none for a table without a model. */
  @Override
  public String[] resolveNames(Object sessionState, TableRef contextTable, String catalogName, String schemaName, String prefix)
  {
    ArrayList<String> names = new ArrayList<String>();
    SelectFields table;
    try
    {
      // Only catalog and table name are looked up, the schema goes as null; contextTable must be a
      // QueryBlock here or the cast throws.
      table = Names.getTableInfo(connection, catalogName, null, ((QueryBlock) contextTable).getTableName(), false, false);
    }
    catch (ProtocolException e)
    {
      // A table that cannot be looked up gets no capabilities rather than an error.
      table = null;
    }
    for (int i = 0; table != null && i < OPERATIONS.length; i++)
    {
      for (String entry : StringUtils.split(table.getProperty("other:" + OPERATIONS[i] + "MutationConfig"), true, ",", true))
      {
        // A list argument (":[" after a name) marks the operation as bulk; index > 0 requires a
        // name before it.
        if (entry.indexOf(":[") > 0)
        {
          names.add("BULK_" + OPERATIONS[i].toUpperCase());
          // One match is enough, so each operation is listed at most once.
          break;
        }
      }
    }
    return names.toArray(new String[0]);
  }
}
