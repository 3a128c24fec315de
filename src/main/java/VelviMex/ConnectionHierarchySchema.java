package VelviMex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**

Provides the sys_connection_hierarchy table. This implementation does the
following,
- Read each hierarchy resource file.
- Read the hierarchies stored in the profile archive, if there is one.
- Return one row for each of the hierarchies.
*/
class ConnectionHierarchySchema extends SystemSchema {

  /** Defines the names of the hierarchy resource files. */
  public static final String[] resourceNames = Constants.HIERARCHY_RESOURCE_NAMES;

  /*************************************************************************
   * Constructor.
   ************************************************************************/

  /**
   * Creates a new schema instance.
   *
   */
  public ConnectionHierarchySchema() throws Exception {
    super("sys_connection_hierarchy");
  }

  /*************************************************************************
   * Overridden Methods.
   ************************************************************************/

  @Override
  public void initColumns() throws Exception {
    // Definition is sized to 20000 to hold a whole hierarchy document.
    columnDefinitions = new ColumnDefinition2[2];
    columnDefinitions[0] = createColumn( 0, "Context", 255);
    columnDefinitions[1] = createColumn( 1, "Definition", 20000);
    super.initColumns();
  }

  @Override
  public List<ValueMap> getRows(DbConnection connection, RequestInfo requestInfo, JoinNode table, BatchInfo batchInfo) throws Exception {

    // Extract the filter on the context.
    String context =  getFilterValue(table, "Context", batchInfo);

    // Create the value set.
    List<ValueMap> rows = new ArrayList<ValueMap>();
    ColumnDefinition2[] columns = resolveColumns( columnDefinitions, null);
    HashMap<String, ColumnDefinition2> colMap = buildColumnMap(columns);

    // Iterate through the resources, and add a row for each resource.
    for (int i=0; i < resourceNames.length ; i++) {

      String resourceName = resourceNames[i];
      // With no Context filter every resource makes a row; otherwise only names matching the
      // filter.
      if (( context == null) || StringUtils.matches(context, resourceName)) {

        // Read the resource.
        String path = "/resources/" + resourceName.substring(1) + ".json";
        String definition = null;
        try {
          definition = StringUtils.readResourceAsString(path, "UTF-8");
        } catch (Exception e) {
          // A missing bundled resource fails the whole query, unlike the profile entries below.
          throw ErrorFactory.create(ErrorCategory.CORE, e, "Error reading the resource file : '{0}'", new Object[]{ path });
        }

        // Create the row.
        Vector<Object> rowData = new Vector<Object>(columns.length);
        // setSize fills the row with nulls so set can write by column index.
        rowData.setSize(columns.length);
        rowData.set(0, resourceName);
        rowData.set(1, definition);
        OrderedMap om = new OrderedMap(false, colMap, rowData, null);
        RowEntry row = new RowEntry("", om);
        ValueMap vm = new RowValueMap(row, true);
        rows.add(vm);
      }
    }

    // Read the profile implementations.
    DataConnection dataConnection = (DataConnection)(((ConnectionHandle)connection).getDataConnection());
    ProfileArchive profileArchive = dataConnection.getProfileArchive();
    if ( profileArchive != null) {
      // Pairs of archive path then context name; the loop steps by 2, so the array length must
      // stay even.
      String[] files = {"Resources/ado.json", "_api_ado", "Resources/jdbc.json", "_api_jdbc"
                       , "Resources/synch.json", "_api_synch", "Resources/enthubh.json", "_api_enthubh"
                       , "Resources/datahubh.json", "_api_datahubh"};

      // Iterate the files creating a row for each file.
      for ( int i=0; i < files.length; i+=2) {

        // Extract the context.
        String context1 = files[i+1];
        if (( context == null) || StringUtils.matches(context, context1)) {

          // Extract the resource from the profile.
          String definition = null;
          try {
            String resPath = files[i+0];
            definition = profileArchive.readEntry(resPath, false);
          } catch (Exception e) {
            // A missing profile entry is only logged, and its row is still added with a null
            // Definition.
            dataConnection.log(2, LogCategory.PROFILE, "Warning: Unable to find the '{0}' hierarchy in the profile archive.", new Object[]{ context1 });
          }

          // Create the row.
          Vector<Object> rowData = new Vector<Object>(columns.length);
          rowData.setSize(columns.length);
          rowData.set(0, context1);
          rowData.set(1, definition);
          OrderedMap om = new OrderedMap(false, colMap, rowData, null);
          RowEntry row = new RowEntry("", om);
          ValueMap vm = new RowValueMap(row, true);
          rows.add(vm);
        }
      }
    }

    return rows;
  }


}
