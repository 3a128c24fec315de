package VelviMex;

/**
 * A column of a row set or of its source, by position and name.
 */
class ColumnNode
{
	/**
	 * Position and name are fixed once built.
	 */
	private final int index;
	private final String name;

	public ColumnNode(int index, String name)
	{
		this.index = index;
		this.name = name;
	}

	public int getIndex()
	{
		return index;
	}

	public String getName()
	{
		return name;
	}
}
