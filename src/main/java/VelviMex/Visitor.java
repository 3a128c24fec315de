package VelviMex;

/**
 * Visits the table specs a statement refers to.
 */
interface Visitor
{
	/**
	 * Called for each table spec the statement refers to; an exception ends the walk.
	 */
	void visit(QuerySpec spec) throws Exception;

	/** Sees each query block before its table specs (see {@link QueryBlock#accept}); nothing by default. */
	default void visitBlock(QueryBlock block) throws Exception
	{
	}
}
