package VelviMex;

/**
 * How a statement run ended.
 */
enum ResultStatus
{
	/**
	 * A run has only these two outcomes.
	 */
	Complete, Failed
}
