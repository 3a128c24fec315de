package VelviMex;

/**
 * The clauses of a SELECT, as keys of per-clause tables.
 */
enum ClauseKind
{
	/**
	 * Reordering the constants changes their ordinal and compareTo results as keys.
	 */
	Where, OrderBy, SelectListItem, NoTableSelectListItem, Limit, Join
}
