/*
 * Answers the JDBC catalogue calls from the schema models: each public list method builds rows of
 * Object arrays in the order of the JDBC column layout and wraps them with cursor. models() is the
 * one source of tables, views and procedures, and every call rebuilds it by reloading the model
 * files and rerunning the table generator. inScope gates each call on the catalog and schema
 * arguments, and like turns JDBC name patterns into regular expressions. The only state is the
 * connection settings, read for Tables, Views and BrowsableSchemas on each call.
 */
package VelviMex;

import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The catalogue of a connection as DatabaseMetaData reports it: the tables, views and procedures
 * of the schema models (ModelLoader; the internal model files, "_...", are not listed), in one
 * catalog and one schema. Each list is a cursor in the column layout JDBC gives it; name
 * patterns use % and _, and null matches everything.
 */
class MetadataCatalog
{
	/**
	 * Every row reports these as its catalog and schema, since there is just one of each.
	 */
	static final String CATALOG = "Shopify";
	static final String SCHEMA = "Shopify";

	private final ConnectionSettings settings;

	public MetadataCatalog(ConnectionSettings settings)
	{
		this.settings = settings;
	}

	/**
	 * The models of the catalogue, tables and procedures alike (not the internal "_..." model
	 * files); the Tables and Views properties, when set, report only the tables and views they
	 * list.
	 */
	public Vector<TableMetadata> models() throws BaseException
	{
		Vector<TableMetadata> models = new Vector<TableMetadata>();
		// The pattern "%.rsd" takes in every model file name that ModelLoader lists.
		for (TableMetadata.TableMetadataBuilder builder : ModelLoader.loadModels("%.rsd", settings))
		{
			TableMetadata model = builder.build();
			// Models with no table line have no name and are skipped, as are files whose
			// rsb:filename starts with an underscore.
			if (model.getName() != null && !model.getProperty("rsb:filename").startsWith("_"))
				models.add(model);
		}
		// Generated tables are added after the underscore check, so they are never filtered by
		// file name.
		models.addAll(generatedTables(settings));
		// The loop walks backwards so that removing an entry does not shift the ones not yet
		// visited. Procedures always stay; a VIEW is checked against Views, and every other type,
		// null included, against Tables. With Tables = "Orders, Customers", the Orders table
		// stays, a Products table goes, and views are unaffected while Views is empty.
		for (int i = models.size() - 1; i >= 0; i--)
		{
			String type = models.get(i).getType();
			if (!"PROCEDURE".equals(type) && !listed(settings.getSetting("VIEW".equals(type) ? "Views" : "Tables"), models.get(i).getName()))
				models.remove(i);
		}
		return models;
	}

	/** Whether the comma-separated list names the name; an empty list names every one. */
	private static boolean listed(String list, String name)
	{
		if (StringUtils.isNullOrEmpty(list))
			return true;
		// Entries are trimmed and compared without case, so " orders" names Orders.
		for (String listedName : list.split(","))
			if (listedName.trim().equalsIgnoreCase(name))
				return true;
		return false;
	}

	/** The tables the generator makes from the internal models (e.g. OrderTaxLines from _Internal_TaxLines). */
	@SuppressWarnings("unchecked")
	public static Vector<TableMetadata> generatedTables(ConnectionSettings settings) throws BaseException
	{
		// A fresh context carries the settings to the generator, and its "tables" attribute is
		// read back afterwards.
		OperationContext context = new ExecutionContextFactory().create();
		context.set("connection", settings);
		new ShopifyTableGenerator().process(context);
		Object tables = context.getAttribute("tables");
		// A missing attribute, or one that is not a Vector, gives no generated tables.
		return tables instanceof Vector ? (Vector<TableMetadata>) tables : new Vector<TableMetadata>();
	}

	/** The columns of the tables matching the pattern (procedures not included). */
	public ColumnDefinition2[] getColumns(String tablePattern) throws BaseException
	{
		Vector<ColumnDefinition2> columns = new Vector<ColumnDefinition2>();
		for (TableMetadata t : models())
		{
			if (!"PROCEDURE".equals(t.getType()) && like(t.getName(), tablePattern))
			{
				for (ColumnDefinition2 c : t.getColumns())
				{
					// Sets tableName on the model's own column object, so that getColumns(catalog,
					// ...) can report TABLE_NAME.
					c.tableName = t.getName();
					columns.add(c);
				}
			}
		}
		return columns.toArray(new ColumnDefinition2[0]);
	}

	public ExecutionOptions getTables(String catalog, String schemaPattern, String tablePattern, String[] types) throws BaseException
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		// Out of scope, the cursor still has all the column names but no rows.
		if (inScope(catalog, schemaPattern))
		{
			for (TableMetadata t : models())
			{
				// A null types array takes every type, and matching is case-insensitive;
				// procedures are left out even when types lists PROCEDURE.
				if ("PROCEDURE".equals(t.getType()) || !like(t.getName(), tablePattern) || !hasType(types, t.getType()))
					continue;
				rows.add(new Object[] { CATALOG, SCHEMA, t.getName(), t.getType(), t.getDescription(), null, null, null, null, null });
			}
		}
		return cursor(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM",
			"TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION");
	}

	public ExecutionOptions getColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern) throws BaseException
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		if (inScope(catalog, schemaPattern))
		{
			for (ColumnDefinition2 c : getColumns(tablePattern))
			{
				if (!like(c.getName(), columnPattern))
					continue;
				// The 24 values line up with the 24 names below: BUFFER_LENGTH is null,
				// NUM_PREC_RADIX is 10, and size(c) serves both COLUMN_SIZE and CHAR_OCTET_LENGTH.
				rows.add(new Object[] { CATALOG, SCHEMA, c.getTableName(), c.getName(), Integer.valueOf(c.getDataType()), typeName(c),
					Integer.valueOf(size(c)), null, Integer.valueOf(c.getScale()), Integer.valueOf(10),
					Integer.valueOf(c.isNullable() ? DatabaseMetaData.columnNullable : DatabaseMetaData.columnNoNulls),
					c.getProperty("Description"), null, null, null, Integer.valueOf(size(c)),
					Integer.valueOf(c.getOrdinal()), c.isNullable() ? "YES" : "NO", null, null, null, null,
					c.isAutoIncrement() ? "YES" : "NO", "NO" });
			}
		}
		// A ":4" suffix makes a column Types.INTEGER and ":5" makes it Types.SMALLINT, both
		// decoded by cursor.
		return cursor(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE:4", "TYPE_NAME", "COLUMN_SIZE:4",
			"BUFFER_LENGTH:4", "DECIMAL_DIGITS:4", "NUM_PREC_RADIX:4", "NULLABLE:4", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE:4",
			"SQL_DATETIME_SUB:4", "CHAR_OCTET_LENGTH:4", "ORDINAL_POSITION:4", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA",
			"SCOPE_TABLE", "SOURCE_DATA_TYPE:5", "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN");
	}

	/** The key columns (IsKey) of the table, in column order. */
	public ExecutionOptions getPrimaryKeys(String catalog, String schema, String table) throws BaseException
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		if (inScope(catalog, schema))
		{
			for (TableMetadata t : models())
			{
				// The table is matched as an exact, case-insensitive name rather than a pattern; a
				// null table gives no rows, because equalsIgnoreCase(null) is false.
				if ("PROCEDURE".equals(t.getType()) || !t.getName().equalsIgnoreCase(table))
					continue;
				// KEY_SEQ restarts at 1 for each table, so the third key column of a table gets 3.
				int seq = 0;
				for (ColumnDefinition2 c : t.getColumns())
					if (c.isKey())
						rows.add(new Object[] { CATALOG, SCHEMA, t.getName(), c.getName(), Integer.valueOf(++seq), "PK_" + t.getName() });
			}
		}
		return cursor(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ:5", "PK_NAME");
	}

	public ExecutionOptions getProcedures(String catalog, String schemaPattern, String procedurePattern) throws BaseException
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		// procedures applies the scope and name pattern, so this loop only maps rows.
		for (TableMetadata t : procedures(catalog, schemaPattern, procedurePattern))
			rows.add(new Object[] { CATALOG, SCHEMA, t.getName(), null, null, null, t.getDescription(),
				Integer.valueOf(DatabaseMetaData.procedureReturnsResult), t.getName() });
		return cursor(rows, "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "RESERVED1", "RESERVED2", "RESERVED3", "REMARKS",
			"PROCEDURE_TYPE:5", "SPECIFIC_NAME");
	}

	/**
	 * The parameters (other:direction = input) and the result columns of the procedures; a
	 * parameter is nullable unless Required.
	 */
	public ExecutionOptions getProcedureColumns(String catalog, String schemaPattern, String procedurePattern, String columnPattern) throws BaseException
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		for (TableMetadata t : procedures(catalog, schemaPattern, procedurePattern))
		{
			for (ColumnDefinition2 c : t.getColumns())
			{
				if (!like(c.getName(), columnPattern))
					continue;
				// Any other direction, including none at all, reports the column as a result
				// column.
				boolean input = "input".equalsIgnoreCase(c.getProperty("other:direction"));
				int kind = input ? DatabaseMetaData.procedureColumnIn : DatabaseMetaData.procedureColumnResult;
				int nullable = c.isNullable() ? DatabaseMetaData.procedureNullable : DatabaseMetaData.procedureNoNulls;
				rows.add(new Object[] { CATALOG, SCHEMA, t.getName(), c.getName(), Integer.valueOf(kind), Integer.valueOf(c.getDataType()),
					typeName(c), Integer.valueOf(size(c)), Integer.valueOf(size(c)), Integer.valueOf(c.getScale()),
					Integer.valueOf(10), Integer.valueOf(nullable), c.getProperty("Description"), null, null, null,
					Integer.valueOf(size(c)), Integer.valueOf(c.getOrdinal()), c.isNullable() ? "YES" : "NO", t.getName() });
			}
		}
		return cursor(rows, "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE:5", "DATA_TYPE:4",
			"TYPE_NAME", "PRECISION:4", "LENGTH:4", "SCALE:5", "RADIX:5", "NULLABLE:5", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE:4",
			"SQL_DATETIME_SUB:4", "CHAR_OCTET_LENGTH:4", "ORDINAL_POSITION:4", "IS_NULLABLE", "SPECIFIC_NAME");
	}

	public ExecutionOptions getCatalogs()
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		// There is always one catalog row, whatever the settings say.
		rows.add(new Object[] { CATALOG });
		return cursor(rows, "TABLE_CAT");
	}

	public ExecutionOptions getSchemas(String catalog, String schemaPattern)
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		if (inScope(catalog, schemaPattern))
			rows.add(new Object[] { SCHEMA, CATALOG });
		return cursor(rows, "TABLE_SCHEM", "TABLE_CATALOG");
	}

	public ExecutionOptions getTableTypes()
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		rows.add(new Object[] { "TABLE" });
		rows.add(new Object[] { "VIEW" });
		return cursor(rows, "TABLE_TYPE");
	}

	private Vector<TableMetadata> procedures(String catalog, String schemaPattern, String pattern) throws BaseException
	{
		Vector<TableMetadata> found = new Vector<TableMetadata>();
		if (inScope(catalog, schemaPattern))
			for (TableMetadata t : models())
				if ("PROCEDURE".equals(t.getType()) && like(t.getName(), pattern))
					found.add(t);
		return found;
	}

	/** Whether the catalog and schema pattern take in the schema, and BrowsableSchemas lists it when set. */
	private boolean inScope(String catalog, String schemaPattern)
	{
		// The catalog is compared as a whole name without case, and null takes any catalog. The
		// schema is matched as a pattern, and a BrowsableSchemas list that leaves the schema out
		// hides everything.
		return (catalog == null || catalog.equalsIgnoreCase(CATALOG)) && like(SCHEMA, schemaPattern)
			&& listed(settings.getSetting("BrowsableSchemas"), SCHEMA);
	}

	private static boolean hasType(String[] types, String type)
	{
		if (types == null)
			return true;
		for (String t : types)
			if (type.equalsIgnoreCase(t))
				return true;
		return false;
	}

	/** A JDBC name pattern: % any text, _ one character, \ escapes; null or "" matches all. */
	static boolean like(String name, String pattern)
	{
		// Every character outside the three pattern signs is quoted, so dots or brackets in a name
		// are matched literally.
		if (pattern == null || pattern.length() == 0)
			return true;
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++)
		{
			char ch = pattern.charAt(i);
			// A backslash quotes the next character: "Order\_%" becomes a quoted "_" followed by
			// ".*", which matches "Order_Lines" but not "OrderXLines". A trailing backslash with
			// nothing after it is matched as itself.
			if (ch == '\\' && i + 1 < pattern.length())
				regex.append(java.util.regex.Pattern.quote(String.valueOf(pattern.charAt(++i))));
			else if (ch == '%')
				regex.append(".*");
			else if (ch == '_')
				regex.append('.');
			else
				regex.append(java.util.regex.Pattern.quote(String.valueOf(ch)));
		}
		// matches() must cover the whole name, and DOTALL lets % span line breaks.
		return java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL)
			.matcher(name).matches();
	}

	/** The size the model gives, else the precision of the column's type. */
	private static int size(ColumnDefinition2 c)
	{
		// The first attribute TypeResolver gives for the data type is used when the model sets no
		// size of 0 or more.
		return c.getColumnSize() > 0 ? c.getColumnSize() : TypeResolver.getTypeAttributes(null, c.getDataType(), null, null, null, false)[0];
	}

	private static String typeName(ColumnDefinition2 c)
	{
		// Columns whose model gives no type name are reported as varchar.
		return c.getTypeName() != null ? c.getTypeName() : "varchar";
	}

	/** A cursor over the rows; a column is "NAME" (VARCHAR) or "NAME:type" (java.sql.Types code). */
	static ExecutionOptions cursor(List<Object[]> rows, String... names)
	{
		ColumnDefinition2[] columns = new ColumnDefinition2[names.length];
		for (int i = 0; i < names.length; i++)
		{
			// "KEY_SEQ:5" becomes name KEY_SEQ with type 5 (SMALLINT), size 10 and type name
			// "smallint"; "TABLE_NAME" becomes VARCHAR, size 255, "varchar"; any other code, such
			// as 4, is named "int".
			String[] parts = names[i].split(":");
			int type = parts.length > 1 ? Integer.parseInt(parts[1]) : Types.VARCHAR;
			columns[i] = new ColumnDefinition2(parts[0], type, type == Types.VARCHAR ? 255 : 10);
			columns[i].typeName = type == Types.VARCHAR ? "varchar" : type == Types.SMALLINT ? "smallint" : "int";
			// Ordinals start at 1, in the order the names are given.
			columns[i].ordinal = i + 1;
		}
		return new RowSetCursor(columns, rows);
	}
}
