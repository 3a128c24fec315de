package VelviMex;

/**
 * A term that stands for a table, or for the tables it is made of.
 */
public interface TableTerm
{
	/** Whether the term refers to the object (a table, column or term). */
	boolean refersTo(Object obj);

	boolean isDeterministic();

	boolean isReadOnly();

	boolean isTemporary();

	boolean isVirtual();

	boolean isSystem();

	/** The tables at the leaf level; a single table is its own leaf. */
	TableTerm[] getLeafTables();

	String getName();
}
