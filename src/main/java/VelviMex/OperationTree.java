package VelviMex;

/**
 * The GraphQL document of a JSON operation as its subclasses fill it: fields, arguments and
 * fragment spreads under the mutation root or the query root. On the path "/" an argument
 * declares an operation variable ($name) with its type.
 */
public class OperationTree
{
	private final GraphQLQueryBuilder builder;
	private final boolean mutation;

	public OperationTree(GraphQLQueryBuilder builder, boolean mutation)
	{
		this.builder = builder;
		this.mutation = mutation;
	}

	/** Sets the argument on the field at the path (on "/": declares the variable). */
	public void put(String path, String name, String value)
	{
		// Any path that normalizes to empty declares a variable, for mutations and queries alike.
		if (GraphQLQueryBuilder.normalizePath(path).length() == 0)
			builder.addArgument("/", name, value);
		else if (mutation)
			builder.mutationWithArgs(path, name, value);
		else
			builder.queryWithArgs(path, name, value);
	}

	/**
	 * Same as put.
	 */
	public void addEntry(String path, String name, String value)
	{
		put(path, name, value);
	}

	/** Adds the field at the path. */
	public void add(String path)
	{
		if (mutation)
			builder.mutation(path);
		else
			builder.query(path);
	}

	/**
	 * Same as add.
	 */
	public void addEntry(String path)
	{
		add(path);
	}

	/** Adds a fragment spread at the path (its last segment names the fragment). */
	public void addFragmentSpread(String path)
	{
		if (mutation)
			builder.mutationFragment(path);
		else
			builder.queryFragment(path);
	}

	/**
	 * Same as addFragmentSpread.
	 */
	public void addFragmentSpreadEntry(String path)
	{
		addFragmentSpread(path);
	}

	/** The document's text. */
	@Override
	public String toString()
	{
		return builder.toGraphQL(true);
	}
}
