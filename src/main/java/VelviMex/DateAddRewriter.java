/*
 * Rewrites a TIMESTAMPADD(unit, value, date) call into a DATEADD call with the unit passed as a
 * string literal, keeping the call's alias. accepts picks out the TIMESTAMPADD calls and evaluate
 * builds the replacement.
 */
package VelviMex;

final class DateAddRewriter implements ValueResolver {
	
	private static final Literal thousand = new Literal(DataType.NUMBER, "1000");
	
	@Override
	public Expression evaluate(Expression2 expression) throws Exception {
		FunctionCall func = (FunctionCall) expression;
		Expression unit = (Expression) func.getArguments().get(0);
		Expression value = (Expression) func.getArguments().get(1);
		Expression date = (Expression) func.getArguments().get(2);
		ClauseList args = new ClauseList();
		String name = ((Keyword) unit).getText();
		// MICROSECOND becomes MILLISECOND with the amount divided by 1000, so 5000 microseconds
		// turns into 5000 / 1000 = 5 milliseconds.
		if (StringUtil.isEqual("MICROSECOND", name)) {
			args.add(new Literal(DataType.STRING, "MILLISECOND"));
			value = new BinaryExpression(ArithmeticOperator.DIVIDE, value, thousand);
		} else {
			args.add(new Literal(DataType.STRING, name));
		}
		args.add(value);
		args.add(date);
		if (func.hasAlias())
			return new FunctionCall("DATEADD", func.getAlias(), args);
		return new FunctionCall("DATEADD", args);
	}

	@Override
	public boolean accepts(Expression2 expression) {
		return expression instanceof FunctionCall
				&& StringUtil.isEqual("TIMESTAMPADD", expression.getName());
	}

}
