package VelviMex;

/**
 * Markers a query builder puts in its unhandled list.
 */
class Warnings
{
	/** The search filter sent is wider than the SQL condition, so the rows must be checked again locally. */
	public static final String INEXACT_FILTER = "INEXACT_FILTER";
}
