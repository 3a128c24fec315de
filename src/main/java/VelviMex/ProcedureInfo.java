package VelviMex;

/**
 * One stored procedure as a connection lists it: its catalog, schema and name.
 */
public class ProcedureInfo
{
	private final String catalog;
	private final String schema;
	private final String name;

	public ProcedureInfo(String catalog, String schema, String name)
	{
		this.catalog = catalog;
		this.schema = schema;
		this.name = name;
	}

	public String getCatalog()
	{
		return catalog;
	}

	public String getSchema()
	{
		return schema;
	}

	public String getName()
	{
		return name;
	}
}
