package VelviMex;

/**
 * Visits the table specs a statement refers to.
 */
interface Visitor
{
	void visit(QuerySpec spec) throws Exception;
}
