package VelviMex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.Vector;

/**
 * Reads the schema model files. They live in the directory named by the Location property, or,
 * without one, in the driver's resources under schema/ (listed in schema/index.txt). A file
 * holds one table: a "table Name [TYPE]" line, then "column Name type [size]" lines; the
 * indented "key = value" lines under either give the table's or the column's properties.
 */
public class ModelLoader
{
	static final String RESOURCE_DIR = "schema/";

	/** The models whose file names match the pattern ('%' stands for any text). */
	public static Iterable<TableMetadata.TableMetadataBuilder> loadModels(String pattern, ConnectionSettings connection)
		throws BaseException
	{
		Vector<TableMetadata.TableMetadataBuilder> result = new Vector<TableMetadata.TableMetadataBuilder>();
		// Models come back in listFiles order: sorted for a directory, index order for resources.
		for (String file : listFiles(connection))
			if (matches(file, pattern))
				result.add(loadModel(file, connection));
		return result;
	}

	/** The model of one file name, or null when there is no such file. */
	public static TableMetadata.TableMetadataBuilder findModel(String fileName, ConnectionSettings connection)
		throws BaseException
	{
		for (String file : listFiles(connection))
			if (file.equalsIgnoreCase(fileName))
				return loadModel(file, connection);
		return null;
	}

	/**
	 * Runs SQL through a statement of the connection opened over the settings (one of its own when
	 * none is, so that the session of the open one stays). A query gives its rows as records
	 * (column label -> value text); any other statement gives no rows.
	 */
	public static JsonObject[] executeSql(String sql, ConnectionSettings connection) throws BaseException
	{
		Vector<JsonObject> rows = new Vector<JsonObject>();
		try (java.sql.Statement statement = (connection.connection != null ? connection.connection : new LicensedConnection(connection)).createStatement())
		{
			// execute returns true only when there is a result set; any other statement leaves the
			// array empty.
			if (statement.execute(sql))
			{
				try (java.sql.ResultSet resultSet = statement.getResultSet())
				{
					java.sql.ResultSetMetaData meta = resultSet.getMetaData();
					while (resultSet.next())
					{
						JsonRecord row = new JsonRecord();
						for (int i = 1; i <= meta.getColumnCount(); i++)
						{
							String value = resultSet.getString(i);
							// SQL NULL leaves the key out of the record instead of storing null.
							if (value != null)
								row.put(meta.getColumnLabel(i), value);
						}
						rows.add(row);
					}
				}
			}
		}
		catch (java.sql.SQLException e)
		{
			throw ErrorFactory.wrap(e);
		}
		return rows.toArray(new JsonRecord[0]);
	}

	/** Runs the statement (its SQL text) as {@link #executeSql} does. */
	public static JsonObject[] executeQuery(Query query, ConnectionSettings connection) throws BaseException
	{
		return executeSql(query.toString(), connection);
	}

	/** Runs SQL as {@link #executeSql} does, over the connection of the session. */
	public static JsonObject[] executeQuery(String sql, OperationSession session) throws ProtocolException
	{
		try
		{
			return executeSql(sql, (ConnectionSettings) session.getConnection());
		}
		catch (BaseException e)
		{
			throw ExceptionFactory.wrap(e);
		}
	}

	/** Copies the values of the row into the target row. */
	public static void fillRow(ValueMap row, ValueMap target) throws ProtocolException
	{
		for (String key : row.getKeys())
			target.put(key, row.get(key));
	}

	/** Adds a table to the list the context collects. */
	@SuppressWarnings("unchecked")
	public static void addTable(TableMetadata table, ExecutionContext context)
	{
		Vector<TableMetadata> tables = (Vector<TableMetadata>) context.getAttribute("tables");
		// The first call creates and stores the list. Later calls append, so adding the same table
		// twice lists it twice.
		if (tables == null)
		{
			tables = new Vector<TableMetadata>();
			context.set("tables", tables);
		}
		tables.add(table);
	}

	static boolean matches(String name, String pattern)
	{
		StringBuilder regex = new StringBuilder();
		// The -1 limit keeps trailing empty parts. "%.rsd" gives "" and ".rsd", hence ".*" plus
		// the quoted ".rsd"; without it a trailing % would be dropped.
		String[] parts = pattern.split("%", -1);
		for (int i = 0; i < parts.length; i++)
		{
			if (i > 0)
				regex.append(".*");
			regex.append(java.util.regex.Pattern.quote(parts[i]));
		}
		// Unlike MetadataCatalog.like, only % is a wildcard; "_" is literal. The match ignores
		// case.
		return java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.CASE_INSENSITIVE).matcher(name).matches();
	}

	private static File locationDir(ConnectionSettings connection)
	{
		String location = connection == null ? null : connection.getSetting("Location");
		if (StringUtils.isNullOrEmpty(location))
			return null;
		File dir = new File(location);
		// A Location that does not exist or is not a directory falls back to the bundled
		// resources.
		return dir.isDirectory() ? dir : null;
	}

	private static Vector<String> listFiles(ConnectionSettings connection) throws BaseException
	{
		Vector<String> files = new Vector<String>();
		File dir = locationDir(connection);
		if (dir != null)
		{
			String[] names = dir.list();
			// list() gives null when the directory cannot be read; that counts as no files.
			if (names != null)
				for (String name : names)
					if (name.toLowerCase().endsWith(".rsd"))
						files.add(name);
			// Sorted so the load order does not depend on how the file system lists names.
			java.util.Collections.sort(files);
			return files;
		}
		// Resource names keep index.txt's order, with blank lines dropped. A missing index.txt
		// throws from open.
		for (String line : readLines(open(RESOURCE_DIR + "index.txt", null), "index.txt"))
			if (line.trim().length() > 0)
				files.add(line.trim());
		return files;
	}

	private static InputStream open(String name, File dir) throws BaseException
	{
		try
		{
			if (dir != null)
				return new FileInputStream(new File(dir, name));
			InputStream in = ModelLoader.class.getClassLoader().getResourceAsStream(name);
			if (in == null)
				throw new ProtocolException("schema", "The schema file " + name + " was not found.");
			return in;
		}
		catch (java.io.IOException e)
		{
			throw new ProtocolException("schema", "The schema file " + name + " could not be read: " + e.getMessage(), e);
		}
	}

	private static Vector<String> readLines(InputStream in, String name) throws BaseException
	{
		Vector<String> lines = new Vector<String>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = r.readLine()) != null)
				lines.add(line);
		}
		catch (java.io.IOException e)
		{
			throw new ProtocolException("schema", "The schema file " + name + " could not be read: " + e.getMessage(), e);
		}
		return lines;
	}

	static TableMetadata.TableMetadataBuilder loadModel(String file, ConnectionSettings connection) throws BaseException
	{
		File dir = locationDir(connection);
		// In resource mode the name is prefixed with schema/; in directory mode it is relative to
		// the directory.
		Vector<String> lines = readLines(open(dir == null ? RESOURCE_DIR + file : file, dir), file);
		TableMetadata.TableMetadataBuilder builder = new TableMetadata.TableMetadataBuilder();
		builder.setProperty("rsb:filename", file);
		// Property lines go to the last column seen; only those before the first column line go to
		// the table.
		ColumnDefinition2 column = null;
		int ordinal = 0;
		for (int n = 0; n < lines.size(); n++)
		{
			String line = lines.get(n);
			String text = line.trim();
			if (text.length() == 0 || text.startsWith("#"))
				continue;
			// Indentation alone marks a property line. Text is non-empty here, so the line has a
			// first character.
			if (Character.isWhitespace(line.charAt(0)))
			{
				// The separator must be " = " with both spaces; "key=value" throws.
				int eq = text.indexOf(" = ");
				if (eq < 0)
					throw new ProtocolException("schema", file + " line " + (n + 1) + ": expected key = value.");
				String key = text.substring(0, eq).trim();
				String value = text.substring(eq + 3).trim();
				if (column != null)
					setColumnProperty(column, key, value);
				else if (key.equalsIgnoreCase("Description"))
					builder.setDescription(value);
				else
					builder.setProperty(key, value);
				continue;
			}
			String[] words = text.split("\\s+");
			// The keywords are case-sensitive, so "Table" throws. Words after the type are
			// ignored.
			if (words[0].equals("table") && words.length >= 2)
			{
				builder.setName(words[1]);
				// Upper-cased so that "view" matches the "VIEW" that MetadataCatalog compares.
				if (words.length > 2)
					builder.setType(words[2].toUpperCase());
			}
			else if (words[0].equals("column") && words.length >= 3)
			{
				// A non-numeric size throws NumberFormatException, not ProtocolException.
				int size = words.length > 3 ? Integer.parseInt(words[3]) : 0;
				column = new ColumnDefinition2(words[1], sqlType(words[2]), size);
				column.typeName = words[2].toLowerCase();
				// Ordinals count from 1 in file order.
				column.ordinal = ++ordinal;
				builder.addColumn(column);
			}
			else
				throw new ProtocolException("schema", file + " line " + (n + 1) + ": expected a table or column line.");
		}
		return builder;
	}

	private static void setColumnProperty(ColumnDefinition2 column, String key, String value)
	{
		// Any value other than "true", ignoring case, sets the flag false.
		boolean flag = "true".equalsIgnoreCase(value);
		if (key.equalsIgnoreCase("IsKey"))
			column.key = flag;
		else if (key.equalsIgnoreCase("ReadOnly"))
			column.readOnly = flag;
		else if (key.equalsIgnoreCase("Required"))
		{
			column.required = flag;
			// Required also decides nullability: "Required = true" makes the column not nullable.
			column.nullable = !flag;
		}
		else
			column.properties.put(key, value);
	}

	static int sqlType(String name)
	{
		switch (name.toLowerCase())
		{
			case "int":
			case "integer":
				return Types.INTEGER;
			case "long":
			case "bigint":
				return Types.BIGINT;
			case "bool":
			case "boolean":
				return Types.BOOLEAN;
			case "decimal":
				return Types.DECIMAL;
			case "double":
				return Types.DOUBLE;
			case "datetime":
			case "timestamp":
				return Types.TIMESTAMP;
			case "date":
				return Types.DATE;
			// Any other name becomes VARCHAR; typeName still keeps the name as written.
			default:
				return Types.VARCHAR;
		}
	}
}
