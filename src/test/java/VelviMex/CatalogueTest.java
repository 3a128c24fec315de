/*
 * Checks the table catalogue the driver builds from its schema models through four routes: the
 * JDBC DatabaseMetaData calls, SQL on the system table and SHOW statements, the connection
 * hierarchy built from the options tree, and CachedMetadataProvider. Every test works on a
 * connection made fresh before it, with a URL that gives only ShopURL and AccessToken. Name
 * patterns follow SQL LIKE and match regardless of case, so "prod%" finds Products. The Tables and
 * BrowsableSchemas properties narrow what the catalogue shows, while procedures keep their own
 * listing.
 */
package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Before;
import org.junit.Test;

/** The catalogue of the schema models, through DatabaseMetaData, the system tables and the metadata cache (no network). */
public class CatalogueTest {
    private Connection c;

    @Before
    public void connect() throws Exception {
        c = DriverManager.getConnection("jdbc:shopify:ShopURL=http://127.0.0.1:1/;AccessToken=x");
    }

    /** Column col of each row, joined by ",". */
    private static String column(ResultSet r, String col) throws SQLException {
        StringBuilder b = new StringBuilder();
        // Puts a comma only between values, so an empty result gives "" and the tests can compare
        // against "".
        while (r.next())
            b.append(b.length() > 0 ? "," : "").append(r.getString(col));
        return b.toString();
    }

    @Test
    public void generatedTablesAreListedWithTheModels() throws Exception {
        // the generator expands the internal TaxLines model into one table per owner
        java.util.List<String> names = new java.util.ArrayList<String>();
        // "%TaxLines" is a LIKE pattern; the loop reads the cursor until next() returns false.
        for (ResultSet r = c.getMetaData().getTables(null, null, "%TaxLines", null); r.next(); )
            names.add(r.getString("TABLE_NAME"));
        assertTrue(names.toString(), names.contains("OrderTaxLines") && names.contains("OrderLineItemTaxLines") && !names.contains("TaxLines"));
    }

    @Test
    public void databaseMetaDataListsTheModels() throws Exception {
        DatabaseMetaData md = c.getMetaData();
        String tables = column(md.getTables(null, null, "%", null), "TABLE_NAME");
        assertTrue(tables, tables.contains("Products") && tables.contains("Jobs"));
        java.util.List<String> names = java.util.Arrays.asList(tables.split(","));
        assertFalse("internal models and procedures are no tables", names.contains("TaxLines") || names.contains("StagedUploadsCreate"));
        // The catalog "Shopify", the schema pattern "Shop%" and the type TABLE all match, and
        // "prod%" matches both product tables regardless of case.
        assertEquals("ProductVariants,Products", column(md.getTables("Shopify", "Shop%", "prod%", new String[] { "TABLE" }), "TABLE_NAME"));
        // Models are listed only as TABLE, so asking for VIEW gives nothing.
        assertEquals("", column(md.getTables(null, null, "Products", new String[] { "VIEW" }), "TABLE_NAME"));

        // An exact column name gives a single row, as the final next() check proves.
        ResultSet cols = md.getColumns(null, null, "Products", "Id");
        assertTrue(cols.next());
        assertEquals("Products", cols.getString("TABLE_NAME"));
        assertEquals(java.sql.Types.VARCHAR, cols.getInt("DATA_TYPE"));
        assertEquals(255, cols.getInt("COLUMN_SIZE"));
        assertEquals(1, cols.getInt("ORDINAL_POSITION"));
        assertFalse(cols.next());
        assertEquals("Id", column(md.getPrimaryKeys(null, null, "Products"), "COLUMN_NAME"));

        assertEquals("CollectionRemoveProducts,StagedUploadsCreate", column(md.getProcedures(null, null, "%"), "PROCEDURE_NAME"));
        // "Staged%" finds the input parameter first (IN, not nullable), then a row of type
        // procedureColumnResult.
        ResultSet params = md.getProcedureColumns(null, null, "StagedUploadsCreate", "Staged%");
        assertTrue(params.next());
        assertEquals("StagedUploadInput", params.getString("COLUMN_NAME"));
        assertEquals(DatabaseMetaData.procedureColumnIn, params.getInt("COLUMN_TYPE"));
        assertEquals(DatabaseMetaData.procedureNoNulls, params.getInt("NULLABLE"));
        assertTrue(params.next());
        assertEquals(DatabaseMetaData.procedureColumnResult, params.getInt("COLUMN_TYPE"));

        assertEquals("Shopify", column(md.getCatalogs(), "TABLE_CAT"));
        assertEquals("Shopify", column(md.getSchemas(), "TABLE_SCHEM"));
        // A schema pattern other than "Shopify" gives no schema.
        assertEquals("", column(md.getSchemas(null, "Other"), "TABLE_SCHEM"));
    }

    @Test
    public void tablesAndBrowsableSchemasPropertiesNarrowTheCatalogue() throws Exception {
        String url = "jdbc:shopify:ShopURL=http://127.0.0.1:1/;AccessToken=x;";
        // "products" in lower case still selects Products, and the names come back in the model's
        // spelling as Products,OrderTaxLines.
        DatabaseMetaData md = DriverManager.getConnection(url + "Tables=products,OrderTaxLines").getMetaData();
        assertEquals("Products,OrderTaxLines", column(md.getTables(null, null, "%", null), "TABLE_NAME"));
        // Of the two tables kept, only OrderTaxLines has a Rate column.
        assertEquals("OrderTaxLines", column(md.getColumns(null, null, "%", "Rate"), "TABLE_NAME"));
        assertEquals("procedures are no tables", "CollectionRemoveProducts,StagedUploadsCreate", column(md.getProcedures(null, null, "%"), "PROCEDURE_NAME"));
        // Hiding the only schema also hides every table.
        md = DriverManager.getConnection(url + "BrowsableSchemas=Other").getMetaData();
        assertEquals("", column(md.getSchemas(), "TABLE_SCHEM"));
        assertEquals("", column(md.getTables(null, null, "%", null), "TABLE_NAME"));
    }

    @Test
    public void systemTableAndUnknownTableThroughSql() throws Exception {
        // In LIKE the '_' matches any one character, so "_api_ado" would match too; the last
        // hierarchy test shows no such context exists, which leaves the one row.
        ResultSet r = c.createStatement().executeQuery("SELECT * FROM sys_connection_hierarchy WHERE Context LIKE '_api%'");
        assertEquals(2, r.getMetaData().getColumnCount());
        assertEquals("Context", r.getMetaData().getColumnName(1));
        assertEquals("Definition", r.getMetaData().getColumnName(2));
        assertEquals("the bundled hierarchy (the driver opens no profile archive)", "_api_jdbc", column(r, "Context"));
        // SHOW COLUMNS returns its names in a column named Field, and 'ti%' finds Title regardless
        // of case.
        assertEquals("Title", column(c.createStatement().executeQuery("SHOW COLUMNS FROM Products LIKE 'ti%'"), "Field"));
        assertEquals("StagedUploadsCreate", column(c.createStatement().executeQuery("SHOW PROCEDURE STATUS LIKE 'staged%'"), "Name"));
        // The WHERE works on the Tables_in_Shopify column; the <> takes Orders itself out of the
        // 'Order%' matches.
        assertEquals("OrderLineItems,OrderTaxLines,OrderLineItemTaxLines", column(c.createStatement().executeQuery(
            "SHOW TABLES WHERE Tables_in_Shopify LIKE 'Order%' AND Tables_in_Shopify <> 'Orders'"), "Tables_in_Shopify"));
        // SELECT and SHOW COLUMNS both fail on an unknown table with the same message.
        for (String sql : new String[] { "SELECT * FROM NoSuchTable", "SHOW COLUMNS FROM NoSuchTable" }) {
            try {
                c.createStatement().executeQuery(sql);
                fail("unknown table");
            } catch (SQLException expected) {
                assertEquals("The table NoSuchTable does not exist.", expected.getMessage());
            }
        }
    }

    @Test
    public void connectionHierarchyGroupsThePropertiesAsTheSettingsTree() throws Exception {
        // The expected Definition is built from the options tree made from empty Properties. For a
        // single group G with options a and b it reads "[\n  {\"category\": \"G\", \"properties\":
        // [\"a\", \"b\"]}\n]\n", with groups joined by ",\n".
        OptionsTreeModel tree = OptionsTreeModel.fromConnectionProperties(new java.util.Properties());
        StringBuilder expected = new StringBuilder("[\n");
        for (int i = 0; i < tree.getChildCount(tree.getRoot()); i++) {
            Object group = tree.getChild(tree.getRoot(), i);
            expected.append(i > 0 ? ",\n" : "").append("  {\"category\": \"").append(group).append("\", \"properties\": [");
            for (int k = 0; k < tree.getChildCount(group); k++)
                expected.append(k > 0 ? ", \"" : "\"").append(((OptionsTreeModel.OptionItem) tree.getChild(group, k)).name).append('"');
            expected.append("]}");
        }
        assertEquals(expected.append("\n]\n").toString(), column(c.createStatement().executeQuery(
            "SELECT Definition FROM sys_connection_hierarchy WHERE Context = '_api_jdbc'"), "Definition"));
        assertFalse(c.createStatement().executeQuery("SELECT * FROM sys_connection_hierarchy WHERE Context = '_api_ado'").next());
    }

    @Test
    public void cachedMetadataProviderKeepsEachLookup() throws Exception {
        // The cache is built from the settings of this connection.
        CachedMetadataProvider cache = new CachedMetadataProvider(((BaseConnection) c).settings);
        ColumnDefinition2[] first = cache.fetchFieldArrays(null, null, "Products");
        assertEquals("Id", first[0].getName());
        // A lookup spelled "products" returns the very object of the first lookup, so cache keys
        // ignore case.
        assertSame("the second lookup comes from the cache", first[0], cache.fetchFieldArrays(null, null, "products")[0]);
        SelectFields[] records = cache.fetchRecords(null, null, "Products");
        // Records carry a model's mutation names as properties, such as the insert mutation for
        // Products.
        assertEquals("productCreate", records[0].getProperty("other:insertMutationName"));
        assertSame(records[0], cache.fetchRecords(null, null, "Products")[0]);
        assertEquals("connections are cached apart from records", 0, cache.fetchConnections(null, null, "Products").length);
        try {
            // An unknown table throws, and the message names the table.
            cache.fetchFieldArrays(null, null, "NoSuchTable");
            fail("unknown table");
        } catch (Exception expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("NoSuchTable"));
        }
    }
}
