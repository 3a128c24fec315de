package VelviMex;

/**
 * A condition that joins two conditions with AND or OR (see {@link AndFilter}).
 */
public interface BinaryPredicate
{
	Expression getLeft();

	Expression getRight();

	/**
	 * AND or OR. getLeft and getRight give the two conditions it joins.
	 */
	FilterOperator getOperator();
}
