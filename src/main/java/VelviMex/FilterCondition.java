package VelviMex;

/**
 * One condition of a name filter: the filter action (see FilterableCollection.matchesFilter),
 * the key it compares with, and the locale of the names (null for none).
 */
class FilterCondition
{
	public int action;
	public String value;
	public String locale;
}
