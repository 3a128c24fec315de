package VelviMex;

/**
 * The table metadata a lookup returned, kept as one cache entry.
 */
class SelectFieldSet
{
	private final SelectFields[] fields;

	public SelectFieldSet(SelectFields[] fields)
	{
		// Keeps the caller's array itself, not a copy, so later changes to it show here.
		this.fields = fields;
	}

	public SelectFields[] getFields()
	{
		return fields;
	}
}
