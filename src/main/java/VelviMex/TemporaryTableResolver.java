/*
 * Turns table arguments into row cursors, either by parsing an inline JSON aggregate enclosed in
 * brackets or by opening a named temporary table through the connection's session.
 * resolveReference and openTable both normalize the expression first and use isPlaceholder to
 * choose between the two paths. Every cursor handed out and every temporary table opened by name
 * is remembered, so callers should call closeTables or release once done to close those cursors
 * and drop those tables. The later members are aliases that delegate to the primary ones.
 */
package VelviMex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Resolves table arguments given either as inline aggregates or as temporary table names.
 */
public class TemporaryTableResolver {

    private final OperationContext context;
    private final DataSession tableManager;
    /**
     * Qualified names opened through the session. Because this is a set, a table opened twice is
     * dropped only once in closeTables.
     */
    private final HashSet<String> tempTableNames = new HashSet<>();
    /**
     * Cursors from both openTable paths, closed in closeTables.
     */
    private final ArrayList<ResultCursor> openTables = new ArrayList<>();

    public TemporaryTableResolver(OperationContext context) throws ProtocolException {
        this.context = context;
        // The session comes from the context's "connection" property. openTable raises an error
        // instead of opening a named table when the session is null.
        tableManager = ((DataConnection) context.getProperty("connection")).getSession();
    }

    /**
     * Checks whether the arguments are flagged as referencing a temporary table.
     */
    public static boolean referencesTemporaryTable(ArgumentContext args) throws ProtocolException {
        return StringUtils.toBoolean(args.getProperty("other:referencesTemporaryTable"), false);
    }

    /**
     * Resolves a table reference expression to a canonical table name.
     */
    public String resolveReference(String tableExpr, ArgumentContext args) throws ProtocolException {
        String tableName = normalizeName(tableExpr);
        String references = args.getProperty("other:references");

        // An inline aggregate has no table to check, so the "other:references" property must name
        // the target. Without that property the reference is rejected.
        if (isPlaceholder(tableName)) {
            if (StringUtils.isNullOrEmpty(references)) {
                throw ExceptionFactory.create(new ErrorInfo2.ErrorMessageBuilder()
                    .message("The specified value '{0}' is not a valid temporary table reference.", new Object[]{tableName})
                    .build());
            }
            return references;
        }

        String qualifiedName = TableNames.qualify(tableName);
        QuerySpec query = QuerySpec.forTable(qualifiedName).build();
        BatchResult result;
        try {
            // Running a query against the table confirms that it can be read. Any failure is
            // wrapped and rethrown, and a null result is rejected below.
            result = ((QueryFactory) tableManager.getTable(qualifiedName)).execute(query);
        } catch (Exception e) {
            throw ExceptionFactory.wrap((Throwable) e);
        }
        if (result == null) {
            throw ExceptionFactory.create(new ErrorInfo2.ErrorMessageBuilder()
                .message("The specified value '{0}' is not a valid temporary table reference.", new Object[]{tableName})
                .build());
        }
        // the columns of the rows are those of the referenced model; without one, of the table the
        // temporary table is named after (Metafields#TEMP: Metafields)
        return StringUtils.isNullOrEmpty(references) ? qualifiedName.substring(0, qualifiedName.indexOf('#')) : references;
    }

    /**
     * Opens a temporary table and returns a cursor for reading its data.
     */
    public ResultCursor openTable(String parentId, String tableExpr,
                                  ArgumentContext args, FieldCollector fields,
                                  boolean isSubgrid) throws ProtocolException {
        String tableName = normalizeName(tableExpr);

        // A null or empty expression gives null instead of a cursor.
        if (StringUtils.isNullOrEmpty(tableName)) {
            return null;
        }

        if (isPlaceholder(tableName)) {
            // Build field mapping for JSON object conversion
            Hashtable fieldMap = new Hashtable();
            for (int i = 0; i < fields.getCount(); i++) {
                String fieldName = fields.getName(i);
                // Maps each lowercased field under the /json root back to its declared name, so
                // field OrderId gives the key /json/orderid. The same table serves as both the
                // column paths and the column names.
                fieldMap.put("/json/" + fieldName.toLowerCase(), fieldName);
            }

            // Parse JSON aggregate into table data
            SessionSettings tableDesc = ((SessionContext) this.context).getSettings().derive(new SettingsOverrides(null), null, null, null);
            SessionContext jsonTable = new SessionContext(tableDesc);
            JsonTableLoader dataLoader = new JsonTableLoader(jsonTable);
            dataLoader.setColumnPaths(fieldMap);
            dataLoader.setColumnNames(fieldMap);
            dataLoader.setFlattenObjects(false);
            dataLoader.setFlattenArrays(false);
            dataLoader.setEmptyMode(AggregateMode.EMPTY_AGGREGATE);
            dataLoader.setInferTypes(false);

            RowCollector dataView = new RowCollector();
            dataLoader.setRowHandler(dataView);
            // The expression text itself is parsed as JSON with /json as the root, and the row
            // handler collects each row.
            dataLoader.load(tableName, "/json");

            Vector rows = dataView.getRows();
            if (isSubgrid) {
                for (int i = 0; i < rows.size(); i++) {
                    ValueMap row = (ValueMap) rows.get(i);
                    // Subgrid rows get a 1-based RowId in load order and the caller's parentId,
                    // which links them to the parent row.
                    row.setValue("RowId", StringUtils.fromInt(i + 1));
                    row.setValue("ParentId", StringUtils.fromString(parentId));
                }
            }

            try {
                ResultCursor cursor = new RowListCursor(rows);
                openTables.add(cursor);
                return cursor;
            } catch (Exception e) {
                throw ExceptionFactory.wrap((Throwable) e);
            }
        } else if (tableManager != null) {
            try {
                String qualifiedName = TableNames.qualify(tableName);
                // Recorded before the table is opened, so closeTables drops it even if opening
                // fails.
                tempTableNames.add(qualifiedName);
                ResultCursor cursor = tableManager.openTable(QuerySpec.forTable(qualifiedName).build());
                openTables.add(cursor);
                return cursor;
            } catch (Exception e) {
                throw ExceptionFactory.wrap((Throwable) e);
            }
        } else {
            // Used only to name the argument in the error message. It stays empty for other
            // argument types.
            String argName = "";
            if (args instanceof ArgumentDescriptor) {
                argName = ((ArgumentDescriptor) args).getName();
            } else if (args instanceof ColumnDefinition2) {
                argName = ((ColumnDefinition2) args).getName();
            }
            throw ExceptionFactory.create(ErrorMessageBuilderHolder
                .format("The input for [{0}] was not recognized as a valid table name or aggregate.", argName)
                .build());
        }
    }

    /**
     * Closes all open result cursors and releases temporary tables.
     */
    public void closeTables() {
        // Cursors are closed before the tables are dropped. Each failure is ignored so that one
        // bad cursor or table does not stop the rest.
        for (ResultCursor cursor : openTables) {
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
        for (String tableName : tempTableNames) {
            try {
                tableManager.dropTable(tableName);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns true if the expression is an inline aggregate enclosed in &lt;&gt;, {} or [] (not a real table name).
     */
    public static boolean isPlaceholder(String expression) {
        String trimmed = normalizeName(expression);
        // For example, "{...}" or "[...]" after trimming counts as an aggregate, while "Orders" or
        // "{Orders" does not.
        return (trimmed.startsWith("<") && trimmed.endsWith(">"))
            || (trimmed.startsWith("{") && trimmed.endsWith("}"))
            || (trimmed.startsWith("[") && trimmed.endsWith("]"));
    }

    /**
     * Trims and normalizes the name; null becomes an empty string.
     */
    private static String normalizeName(String name) {
        if (name == null) {
            return "";
        }
        return StringUtils.normalize(StringUtils.trim(name));
    }

    // The names AbstractJsonDataQuery calls these members by.

    public TemporaryTableResolver(ExecutionContext context) throws ProtocolException {
        // Casts to OperationContext, which fails with ClassCastException if the given context is
        // not one.
        this((OperationContext) context);
    }

    public static boolean isTemporaryTable(ArgumentContext args) throws ProtocolException {
        return referencesTemporaryTable(args);
    }

    public String resolveTableName(String tableExpr, ArgumentContext args) throws ProtocolException {
        return resolveReference(tableExpr, args);
    }

    public ResultCursor openRows(String parentId, String tableExpr, ArgumentContext args, FieldCollector fields,
            boolean isSubgrid) throws ProtocolException {
        return openTable(parentId, tableExpr, args, fields, isSubgrid);
    }

    public void release() {
        closeTables();
    }
}
