package VelviMex;

/**
 * ORDER BY directions.
 */
enum SortDirection
{
	/**
	 * Desc reverses the value order; where nulls go is decided apart from this, in SortKey.
	 */
	Asc, Desc
}
