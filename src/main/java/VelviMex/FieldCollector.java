package VelviMex;

/**
 * The columns of a table, in order, with lookup by name.
 */
class FieldCollector extends FilterableCollection<ColumnDefinition2>
{
	public FieldCollector()
	{
		super(new ColumnDefinition2[0]);
	}

	public FieldCollector(ColumnDefinition2[] columns)
	{
		super(columns);
	}

	@Override
	protected String nameOf(ColumnDefinition2 column)
	{
		return column.getName();
	}

	/** Columns sort by ordinal. */
	@Override
	public int compare(ColumnDefinition2 a, ColumnDefinition2 b)
	{
		// Equal ordinals compare as equal, leaving their order to the sort.
		return Integer.compare(a.getOrdinal(), b.getOrdinal());
	}

	public ColumnDefinition2[] getColumns()
	{
		// A new array on each call; changing it does not change the collector.
		return items.toArray(new ColumnDefinition2[items.size()]);
	}

	public int getCount()
	{
		return size();
	}

	public int getColumnCount()
	{
		return size();
	}

	public ColumnDefinition2 getColumn(int index) throws ProtocolException
	{
		return get(index);
	}

	public ColumnDefinition2 getColumnAt(int index) throws ProtocolException
	{
		return get(index);
	}

	public void setColumn(int index, ColumnDefinition2 column) throws ProtocolException
	{
		set(index, column);
	}

	public String getName(int index) throws ProtocolException
	{
		return get(index).getName();
	}

	public String getTypeName(int index) throws ProtocolException
	{
		return get(index).getTypeName();
	}

	/** A property of the column at index. */
	public String getAttribute(int index, String key) throws ProtocolException
	{
		return get(index).getProperty(key);
	}

	/** The path the column has under the given property key (e.g. an input path), or null. */
	public String getPath(int index, String key) throws ProtocolException
	{
		// The same lookup as getAttribute: a path is just a property.
		return get(index).getProperty(key);
	}

	/** Appends the columns of another collection. */
	public void add(FilterableCollection<ColumnDefinition2> columns) throws ProtocolException
	{
		addAll(columns);
	}

	public void addColumn(ColumnDefinition2 column)
	{
		add(column);
	}

	/** Whether the query reads the column: a collector holds the columns a query reads. */
	public boolean isSelected(int index)
	{
		// Only a range check: every column held counts as selected.
		return index >= 0 && index < size();
	}

	public boolean isKeyColumn(int index) throws ProtocolException
	{
		return get(index).isKey();
	}

	/** The column with the given name (case-insensitive), or null. */
	public ColumnDefinition2 find(String name) throws ProtocolException
	{
		// A name that is null or not held gives null before any index lookup.
		if (name == null || !containsKey(name))
			return null;
		return get(indexOf(name));
	}

	/** The column with the given name; a name the table does not have is an error. */
	public ColumnDefinition2 getColumn(String name) throws ProtocolException
	{
		ColumnDefinition2 column = find(name);
		// An unknown name is raised through ColumnArgument.unknown, not returned as null.
		if (column == null)
			throw ColumnArgument.unknown(name);
		return column;
	}

	public ColumnDefinition2 getColumnByName(String name) throws ProtocolException
	{
		return find(name);
	}

	public ColumnDefinition2 getField(String name) throws ProtocolException
	{
		return find(name);
	}

	/** The column an expression names (its column name), or null. */
	public ColumnDefinition2 resolve(Expression expression) throws ProtocolException
	{
		return expression == null ? null : find(expression.getName());
	}

	public boolean hasColumn(String name) throws ProtocolException
	{
		return find(name) != null;
	}

	public boolean hasField(String name) throws ProtocolException
	{
		return hasColumn(name);
	}

	/** The index of the column of that name (without regard to case); -1 when there is none. */
	public int indexOf(String name, String unused) throws ProtocolException
	{
		// A linear scan with equalsIgnoreCase: of two names differing only in case, the first
		// wins. The second argument is not read.
		for (int i = 0; i < size(); i++)
			if (getColumnAt(i).getName().equalsIgnoreCase(name))
				return i;
		return -1;
	}

	/** Whether a change gives the column's value back: a key column (the Id a mutation returns). */
	public boolean isReturnColumn(int index) throws ProtocolException
	{
		return isKeyColumn(index);
	}

	/** The column of that name (without regard to case); null when there is none. */
	public ColumnDefinition2 get(String name) throws ProtocolException
	{
		// Uses its own scan rather than find, but answers the same case-insensitive question.
		int index = indexOf(name, null);
		return index < 0 ? null : getColumnAt(index);
	}
}
