package VelviMex;

/**
 * The logical operators of an {@link AndFilter}.
 */
enum FilterOperator
{
	/**
	 * Filter.conjuncts splits only And; an Or node stays one term.
	 */
	And, Or
}
