package VelviMex;

/**
 * Turns a LIKE test against a text constant without wildcards (% and _) into an equality test.
 */
class LikeToEqualsTransformer extends QueryTransformer
{
	@Override
	protected Condition rewriteCondition(Condition condition) throws Exception
	{
		// Children are rewritten first, so only the already rewritten node is tested here.
		Condition c = super.rewriteCondition(condition);
		if (c instanceof ArgumentKey && ((ArgumentKey) c).getOperator() == Operator.LIKE)
		{
			ArgumentKey k = (ArgumentKey) c;
			Expression pattern = k.getRight();
			if (pattern != null && pattern.isConstant() && pattern.getConstant().getDataType() == DataType.STRING)
			{
				String text = pattern.getConstant().getString();
				// Any % or _ keeps the LIKE; a null string is left unchanged.
				if (text != null && text.indexOf('%') < 0 && text.indexOf('_') < 0)
					return copyComparison(k, k.getLeft(), Operator.EQUAL, pattern);
			}
		}
		return c;
	}
}
