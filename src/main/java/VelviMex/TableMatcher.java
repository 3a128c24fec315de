package VelviMex;

/**
 * Whether a term list stands for a table whose name it already shares.
 */
class TableMatcher
{
	/** True when the list refers to every leaf table of the table. */
	static boolean matches(CompositeTermList list, TableTerm table, PrepareContext context)
	{
		// A table with no leaf tables matches any list.
		for (TableTerm leaf : table.getLeafTables())
		{
			if (!list.refersTo(leaf))
			{
				return false;
			}
		}
		return true;
	}
}
