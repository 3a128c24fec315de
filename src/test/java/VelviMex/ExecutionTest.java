/*
 * Tests batched execution of changes fed from #TEMP tables, how result rows are written to the
 * last-result table, and how table arguments are resolved and dropped. Each test opens a
 * connection to an unreachable local address with BatchSize=2 and uses its ConnectionSettings,
 * whose session holds the temporary tables. Remote calls are replaced by dynamic proxies or
 * made-up result records handed straight to the handlers. Assertions read the last-result table
 * back through a cursor or SQL.
 */
package VelviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Batched execution of changes fed by #TEMP tables, their result rows and table arguments. */
public class ExecutionTest {
    private Statement s;
    private ConnectionSettings settings;

    /** Package-private, so that a proxy of it sees the package's types. */
    interface Db extends DbConnection {
    }

    @Before
    public void open() throws Exception {
        // The address has no server behind it; BatchSize=2 sets how many rows each batch takes.
        Connection c = DriverManager.getConnection("jdbc:shopify:ShopURL=http://127.0.0.1:1/;AccessToken=x;BatchSize=2");
        s = c.createStatement();
        settings = ((BaseConnection) c).settings;
    }

    /** Each row as "v1|v2|...", rows separated by ";". */
    private static String rows(ResultCursor r) throws Exception {
        StringBuilder b = new StringBuilder();
        while (r.next()) {
            for (int i = 0; i < r.getColumnNames().length; i++)
                b.append(i > 0 ? "|" : b.length() > 0 ? ";" : "").append(r.getString(i));
        }
        return b.toString();
    }

    /**
     * JDBC columns count from 1, unlike the cursor helper above, which counts from 0.
     */
    private String select(String sql) throws Exception {
        ResultSet r = s.executeQuery(sql);
        StringBuilder b = new StringBuilder();
        while (r.next()) {
            for (int i = 1; i <= r.getMetaData().getColumnCount(); i++)
                b.append(i > 1 ? "|" : b.length() > 0 ? ";" : "").append(r.getString(i));
        }
        return b.toString();
    }

    /**
     * INSERT INTO ProductVariants ... SELECT FROM ProductVariants#TEMP runs once per batch: rows are
     * grouped by ProductId (the scalar argument of productVariantsBulkCreate), each group cut into
     * BatchSize rows; the per-row results come back in input order in LastResultInfo#TEMP.
     */
    @Test
    public void batchesTemporaryRowsByGroupAndSize() throws Exception {
        // Four rows for p1 and one for p2, in the order that LastResultInfo#TEMP must preserve.
        String[][] input = { { "p1", "A" }, { "p2", "B" }, { "p1", "C" }, { "p1", "D" }, { "p1", "E" } };
        for (String[] r : input)
            s.executeUpdate("INSERT INTO ProductVariants#TEMP (ProductId, Title) VALUES ('" + r[0] + "', '" + r[1] + "')");
        Node insert = new SqlParser(settings.getName()).parse(
            "INSERT INTO ProductVariants (ProductId, Title) SELECT ProductId, Title FROM ProductVariants#TEMP");
        QueryRequest request = new QueryRequest(new Query((QueryBlock) insert), -1);
        ChainContext chain = new ChainContext();
        // The context answers only getRequest and getSession; every other method returns null.
        QueryContext3 context = (QueryContext3) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { QueryContext3.class },
            (p, m, a) -> m.getName().equals("getRequest") ? request : m.getName().equals("getSession") ? chain : null);
        List<String> batches = new ArrayList<String>();
        // the data connection runs the mutation for the rows the temporary table holds now
        DbConnection db = (DbConnection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Db.class }, (p, m, a) -> {
            // Answers every call the same way, reading the temporary table as it stands at the
            // time, so each call sees only the rows of the batch being run.
            ResultCursor rows = settings.getSession().openCursor(QuerySpec.of("ProductVariants#TEMP").build());
            Vector<JsonObject> results = new Vector<JsonObject>();
            StringBuilder titles = new StringBuilder();
            while (rows.next()) {
                String title = rows.getString(rows.findColumn("Title"));
                titles.append(title);
                ValueMap result = RecordFactory.create();
                result.put("Id", "gid://" + title);
                // B reports 0 affected rows, so the totals and result rows below can tell it
                // apart.
                result.put("AffectedRows", title.equals("B") ? "0" : "1");
                results.add(result);
            }
            batches.add(titles.toString());
            // The per-row results go to the settings' target, which the strategy reads back.
            ConnectionUtil.send(settings.getTarget(), results);
            return new ResultBuilder(settings, null).withAffectedRows(results.size()).build();
        });

        ExecutionOptions result = new BulkDmlStrategy(settings, db).execute(context, null, 0);

        // p1's four rows cut into batches of 2 give AC and DE, then p2's single row B runs as its
        // own batch.
        assertEquals("[AC, DE, B]", batches.toString());
        // Five result rows came back, but the total is 4, so B's "0" is counted from the per-row
        // AffectedRows rather than from the batch's row count.
        assertEquals(4, result.getAffectedRows());
        assertEquals(BulkStrategy.AGGREGATE, chain.get("BulkExecutionStrategy"));
        // B reported no affected row, so its result row is left out
        assertEquals("gid://A|1;gid://C|1;gid://D|1;gid://E|1", select("SELECT Id, AffectedRows FROM LastResultInfo#TEMP"));
    }

    /**
     * A batch mutation's result rows become LastResultInfo: one per request line (padded to the
     * row count), with the request values and the status; a reported error fails every line.
     */
    @Test
    public void writesBatchResultRows() throws Exception {
        OperationContext context = new OperationContext();
        context.put("connection", settings);
        AbstractMutationOperation operation = new AbstractMutationOperation(false) {
        };
        operation.errors = new ArrayList<BaseException>();
        ColumnDefinition2 title = new ColumnDefinition2("Title", "Title");
        ArrayList<ColumnDefinition2> columns = new ArrayList<ColumnDefinition2>();
        columns.add(title);
        HashMap<ColumnDefinition2, String[]> values = new HashMap<ColumnDefinition2, String[]>();
        values.put(title, new String[] { "A", "B", "C" });
        MutationResultHandler handler = new MutationResultHandler();
        // Three request lines with titles A, B and C; batch mode is on.
        handler.configure(context, RecordFactory.create(), operation, columns, 3, MutationType.INSERT, values, true,
            new SelectFields(null, null, "Products"), new FieldCollector(), 1);
        ValueMap created = RecordFactory.create();
        created.put("Id", "gid://1");
        // Only one result record arrives, for three lines.
        handler.addRow(created);
        handler.run();
        QuerySpec last = QuerySpec.of(TableSession.LAST_RESULT).build();
        // Columns are the title, Id, a flag and AffectedRows; B and C are padded with a null Id
        // because no record matched them.
        assertEquals("A|gid://1|true|1;B|null|true|1;C|null|true|1", rows(settings.getSession().openCursor(last)));

        operation.errors.add(new ProtocolException("api", "Title is taken"));
        // Reconfiguring for two lines, with an error now on the operation, replaces the earlier
        // rows: only two rows remain below.
        handler.configure(context, RecordFactory.create(), operation, columns, 2, MutationType.INSERT, values, true,
            new SelectFields(null, null, "Products"), new FieldCollector(), 1);
        handler.run();
        // With an error present, each line gets false, 0 affected rows and the error message, and
        // there is no Id column.
        assertEquals("A|false|0|Title is taken;B|false|0|Title is taken", rows(settings.getSession().openCursor(last)));
    }

    /** A single change emits its result rows through the operation: one row per record, no more. */
    @Test
    public void writesSingleChangeRowsThroughTheOperation() throws Exception {
        OperationContext context = new OperationContext();
        context.put("connection", settings);
        AbstractMutationOperation operation = new AbstractMutationOperation(false) {
        };
        MutationResultHandler handler = new MutationResultHandler();
        // No columns, zero lines and batch mode off: the single-change path.
        handler.configure(context, RecordFactory.create(), operation, new ArrayList<ColumnDefinition2>(), 0, MutationType.INSERT, null, false,
            new SelectFields(null, null, "Products"), new FieldCollector(), 1);
        ValueMap created = RecordFactory.create();
        created.put("Id", "gid://1");
        handler.addRow(created);
        handler.run();
        // The result goes to the context, with its affected count set in @affectedrows, instead of
        // the last-result table.
        assertEquals("1", context.getValue("@affectedrows"));
        assertEquals(1, context.getResults().size());
        assertEquals("gid://1", context.getResults().get(0).get("Id"));
    }

    /** ThemeFiles results match the request files by name; BatchSize=0 (no batching) counts as batches of 1. */
    @Test
    public void collectsThemeFileResultsWithoutBatchSize() throws Exception {
        // Separate settings because the shared ones use BatchSize=2.
        ConnectionSettings unbatched = new ConnectionSettings("x", "ShopURL=http://127.0.0.1:1/;AccessToken=x;BatchSize=0");
        OperationContext context = new OperationContext();
        context.put("connection", unbatched);
        AbstractMutationOperation operation = new AbstractMutationOperation(false) {
        };
        ColumnDefinition2 file = new ColumnDefinition2("Filename", "Filename");
        ArrayList<ColumnDefinition2> columns = new ArrayList<ColumnDefinition2>();
        columns.add(file);
        HashMap<ColumnDefinition2, String[]> values = new HashMap<ColumnDefinition2, String[]>();
        values.put(file, new String[] { "a.liquid", "b.liquid" });
        ResultCollector collector = new ResultCollector(BulkStrategy.AGGREGATE);
        collector.configure(context, RecordFactory.create(), operation, columns, 2, MutationType.INSERT, values, true,
            new SelectFields(null, null, "ThemeFiles"), new FieldCollector(new ColumnDefinition2[] { file }), 1);
        ValueMap upserted = RecordFactory.create();
        upserted.put("Filename", "b.liquid");
        // Only b.liquid comes back, so a.liquid must be matched by position or name without a
        // record.
        collector.addRow(upserted);
        collector.run();
        // Both files are reported with true and 1 affected row, although a.liquid had no result
        // record.
        assertEquals("a.liquid|true|1;b.liquid|true|1",
            rows(unbatched.getSession().openCursor(QuerySpec.of(TableSession.LAST_RESULT).build())));
    }

    /** A combined group with fewer result records than rows is padded; a failed group leaves the next group its records. */
    @Test
    public void padsCombinedGroupsAndSkipsFailedOnes() throws Exception {
        OperationContext context = new OperationContext();
        context.put("connection", settings);
        AbstractMutationOperation operation = new AbstractMutationOperation(false) {
        };
        operation.errors = new ArrayList<BaseException>();
        ColumnDefinition2 title = new ColumnDefinition2("Title", "Title");
        ArrayList<ColumnDefinition2> columns = new ArrayList<ColumnDefinition2>();
        columns.add(title);
        HashMap<ColumnDefinition2, String[]> values = new HashMap<ColumnDefinition2, String[]>();
        values.put(title, new String[] { "A", "B", "C" });
        ResultCollector collector = new ResultCollector(BulkStrategy.COMBINED);
        // Two request lines with an UPDATE in the combined strategy; the records carry their line
        // numbers in __lineNumber.
        collector.configure(context, RecordFactory.create(), operation, columns, 2, MutationType.UPDATE, values, true,
            new SelectFields(null, null, "Products"), new FieldCollector(), 1);
        ValueMap first = RecordFactory.create();
        first.put("__lineNumber", "0");
        first.put("Id", "gid://1");
        collector.addRow(first);
        ValueMap failed = RecordFactory.create();
        failed.put("__lineNumber", "1");
        failed.put("message", "Title is taken");
        collector.addRow(failed);
        ValueMap third = RecordFactory.create();
        third.put("__lineNumber", "2");
        third.put("Id", "gid://3");
        collector.addRow(third);
        // Three groups are selected in turn: a group of 2, then two groups of 1.
        collector.selectGroup(2, 0);
        collector.selectGroup(1, 1);
        collector.selectGroup(1, 2);
        assertEquals("A|0|gid://1|true|1|null;B|null|null|true|1|null;null|null|null|true|0|Title is taken;null|2|gid://3|true|1|null",
            rows(settings.getSession().openCursor(QuerySpec.of(TableSession.LAST_RESULT).build())));
    }

    /** The rows of a temporary table regroup by key; a group larger than its limit is cut, the rest kept. */
    @Test
    public void regroupsRowsKeepingTheirPositions() throws Exception {
        // Rows are keyed on column 0.
        ResultSetGrouper grouper = new ResultSetGrouper(new int[] { 0 });
        String[] keys = { "k1", "k1", "k2", "k1" };
        for (String k : keys) {
            Vector<String> row = new Vector<String>();
            row.add(k);
            grouper.addRow(row);
        }
        // With a limit of 2, the three k1 rows split into rows 0 and 1 and a further group holding
        // row 3; k2 keeps its own group.
        grouper.regroup(new int[] { 2, 2 });
        List<ResultSetGrouper.RowGroup> groups = grouper.getGroups();
        assertEquals(3, groups.size());
        // Group indexes refer to the rows' original positions, so the cut-off group holds row 3.
        assertEquals(3, groups.get(1).getIndex(0));
        ValueMap failed = RecordFactory.create();
        failed.put("AffectedRows", "-1");
        ValueMap ok = RecordFactory.create();
        ok.put("AffectedRows", "1");
        grouper.recordResult(groups.get(1), 0, ok);
        grouper.recordResult(groups.get(2), 0, ok);
        assertEquals(2, grouper.getAffectedRows());
        // Results are stored by original row position, so row 3's result sits at index 3.
        assertEquals(ok, grouper.getResults().get(3));
        grouper.recordResult(groups.get(0), 0, failed);
        grouper.recordResult(groups.get(0), 1, ok);
        // Three rows succeeded and one reported -1; once a -1 is recorded, the total becomes -1.
        assertEquals(-1, grouper.getAffectedRows());
    }

    /** An inline JSON aggregate argument loads as rows; names match the fields without regard to case. */
    @Test
    public void loadsInlineAggregateAsRows() throws Exception {
        OperationContext context = new OperationContext();
        context.put("connection", settings);
        FieldCollector fields = new FieldCollector(new ColumnDefinition2[] { new ColumnDefinition2("Title", "Title"), new ColumnDefinition2("Price", "Price") });
        TemporaryTableResolver resolver = new TemporaryTableResolver(context);
        // Names match fields regardless of case ("title" matches Title); "7" is passed as the
        // first argument and the aggregate flag is on.
        ResultCursor rows = resolver.openTable("7", "[{\"title\":\"A\",\"price\":2.50},{\"Title\":\"B\",\"options\":{\"a\":1}}]", k -> null, fields, true);
        assertEquals(2, rows.getRowCount());
        // Each row holds Title, Price (2.50 kept as written), its 1-based position, the passed
        // "7", and the unmatched options object as JSON text.
        assertEquals("A|2.50|1|7|null;B|null|2|7|{\"a\":1}", rows(rows));
        // Surrounding spaces do not stop XML text from being recognised as inline rows.
        assertTrue(TemporaryTableResolver.isPlaceholder(" <Variant><Title>x</Title></Variant> "));
        assertEquals("x;y", rows(resolver.openTable(null, "<Variant><Title>x</Title></Variant><Variant><Title>y</Title></Variant>", k -> null, fields, false)));
        try {
            // A JSON array element that is not an object is refused with "not an object".
            resolver.openTable(null, "[1]", k -> null, fields, false);
            fail();
        } catch (ProtocolException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not an object"));
        }
    }

    /** A table name argument reads the rows of name#TEMP; closing the resolver drops the table. */
    @Test
    public void readsAndDropsTemporaryTableArguments() throws Exception {
        // The second row gives no Price, which is checked as an explicit null below.
        s.executeUpdate("INSERT INTO Variants#TEMP (Title, Price) VALUES ('A', 1)");
        s.executeUpdate("INSERT INTO Variants#TEMP (Title) VALUES ('B')");
        OperationContext context = new OperationContext();
        context.put("connection", settings);
        TemporaryTableResolver resolver = new TemporaryTableResolver(context);
        // the rows' columns are those of the table the temporary table is named after
        assertEquals("Variants", resolver.resolveReference("Variants", k -> null));
        ResultCursor rows = resolver.openTable(null, "Variants", k -> null, null, false);
        rows.next();
        rows.next();
        // Column 1 of row B, Price, was never given and reads as an explicit null.
        assertTrue(rows.isExplicitNull(1));
        // Closing drops Variants#TEMP, so the same name no longer resolves.
        resolver.closeTables();
        try {
            resolver.resolveReference("Variants", k -> null);
            fail();
        } catch (ProtocolException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not a valid temporary table reference"));
        }
    }
}
