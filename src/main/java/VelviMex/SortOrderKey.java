package VelviMex;

/**
 * Pairs two keys with their comparison operators and derives a
 * sort order from the operators
 */
public class SortOrderKey
{
	private final String leftKey;
	private final String rightKey;
	private final Operator leftOperator;
	private final Operator rightOperator;
	private final int order;

	public SortOrderKey(
			String key1,
			String key2,
			Operator operator1,
			Operator operator2)
	{
		leftKey = key1;
		rightKey = key2;
		leftOperator = operator1;
		rightOperator = operator2;
		
		if (operator1 == Operator.BIGGER_EQUAL &&
				operator2 == Operator.BIGGER)
			order = -1;
		else if (operator1 == Operator.SMALLER_EQUAL &&
				operator2 == Operator.SMALLER)
			order = 1;
		else if (operator1 == Operator.BIGGER &&
				operator2 == Operator.BIGGER_EQUAL)
			order = 1;
		else if (operator1 == Operator.SMALLER &&
				operator2 == Operator.SMALLER_EQUAL)
			order = -1;
		else
			order = 0;
	}

	/**
	 * @return -1 or 1 for a sort order, or zero if the operators
	 * give none
	 */
	public int getOrder()
	{
		return order;
	}

	public Operator getRightOperator()
	{
		return rightOperator;
	}

	/**
	 * @return a non-unique key for this instance
	 */
	@Override
	public String toString()
	{
		return buildKey(leftKey, rightKey, leftOperator);
	}

	public static String buildKey(
			String column1,
			String column2,
			Operator operator1)
	{
		return StringUtils.normalizeKey(column1 +
				'\u0000' + column2 + '\u0000' +
				Names.operatorName(operator1));
	}

}
