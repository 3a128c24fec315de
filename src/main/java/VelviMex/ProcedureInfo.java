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

	/**
	 * Null when the procedure is built from names only; getModel and getRootName then return null.
	 */
	private TableMetadata model;

	/** A procedure described by its model (its properties and argument columns). */
	public ProcedureInfo(String catalog, String schema, TableMetadata model)
	{
		// The name is taken from the model, so the two always agree.
		this(catalog, schema, model.getName());
		this.model = model;
	}

	public TableMetadata getModel()
	{
		return model;
	}

	/** The procedure's property under the key (e.g. "other:mutationName": the root field of the operation). */
	public String getRootName(String key)
	{
		return model == null ? null : model.getProperty(key);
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
