/*
 * Builds column definitions for the configured table. buildColumns asks the connection for the
 * table's columns and turns each one into a ValueMap of string properties. getColumns passes those
 * maps to RowCollector keyed by ColumnName and turns each collected map into a ColumnDefinition,
 * using the task context's column options and a per-character byte width taken from the session
 * character set. connection and table must be set through the inherited setters before getColumns
 * runs.
 */
package VelviMex;

import java.util.Vector;

final class ColumnInfoQuery
    extends AbstractTableSource
{
    private TaskContext context;

    public ColumnInfoQuery(TaskContext context)
    {
        this.context = context;
    }

    public AbstractColumnSet getColumns()
        throws Exception
    {
        // The rows come back as a raw Vector and are copied into a ValueMap array for
        // RowCollector.
        Vector rows = buildColumns(catalog, table, connection);
        ValueMap rowArray[] = new ValueMap[rows.size()];

        for (int i = 0; i < rows.size(); i++)
        {
            rowArray[i] = (ValueMap) rows.get(i);
        }

        int options = context.getColumnOptions();
        int columnSize = getDefaultColumnSize();

        Vector collected = new Vector();
        RowCollector.collect(rowArray, "ColumnName", null, collected);

        ColumnDefinition definitions[] = new ColumnDefinition[collected.size()];

        for (int i = 0; i < collected.size(); i++)
        {
            definitions[i] = ColumnDefinitionFactory.create((ValueMap) collected.get(i), options, columnSize);
        }

        return new ColumnList(definitions);
    }

    public static Vector buildColumns(String catalog, String table, DatabaseConnection connection)
        throws Exception{
        // Only the table name is passed; the first two arguments are null.
        ColumnDefinition2 columns[] = connection.getColumns(null, null, table);
        Vector rows = new Vector();

        for (ColumnDefinition2 column : columns)
        {
            ValueMap row = new CaseInsensitiveStore();
            row.put("TableName", column.getTableName());
            row.put("ColumnName", column.getColumnName());
            // Booleans and numbers are stored as their string form, such as "true" or "255".
            row.put("IsNullable", column.isNullable() + "");
            row.put("DataType", column.getDataType() + "");
            row.put("ColumnSize", column.getColumnSize() + "");
            row.put("IsKey", column.isKey() + "");
            row.put("MySqlDataType", MySqlTypeNames.format(column.getDataType(), column.getColumnSize(), column.getPrecision(), column.getScale(), Boolean.valueOf(true)));
            row.put("FIELD", column.getColumnName());
            row.put("TYPE", MySqlTypeNames.format(column.getDataType(), column.getColumnSize(), column.getPrecision(), column.getScale(), Boolean.valueOf(true)));
            // The upper-case keys hold a second, listing-style view of the same column: a nullable
            // column gives "YES", a key column gives "PRI", and an auto-increment or identity
            // column puts "auto_increment" in EXTRA.
            row.put("NULL", column.isNullable() ? "YES" : "NO");
            row.put("KEY", column.isKey() ? "PRI" : "NO");
            row.put("DEFAULT", "NULL");
            row.put("EXTRA", (!column.isAutoIncrement() && !column.isIdentity()) ? "" : "auto_increment");
            row.put("PRIVILEGES", "select,insert,update,references");
            row.put("COMMENT", "");
            row.put("COLUMNSIZE", column.getColumnSize() + "");
            rows.add(row);
        }
        return rows;
    }

    private int getDefaultColumnSize()
    {
        // The results character set is preferred, and a value without text falls back to the
        // connection character set.
        String charset = context.getSession().variables.get(SessionVariables.characterSetResults);
        if (!StringUtil.hasText(charset))
            charset = context.getSession().variables.get(SessionVariables.characterSetConnection);
        Encodings encoding = Encodings.forName(charset);
        // An unrecognised name yields 8; a known encoding yields its maximum bytes per character.
        if (encoding != null)
            return encoding.getMaxBytesPerChar();
        else
            return 8;
    }
}
