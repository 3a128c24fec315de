/*
 * Turns a two-argument IFNULL call into an equivalent CASE call. accepts picks the calls, and
 * evaluate builds the replacement.
 */
package VelviMex;

final class IfNullToCaseRewriter implements ValueResolver {
    @Override
    public Expression evaluate(Expression2 column) throws Exception {
        // The cast relies on accepts having returned true for this column. Example: IFNULL(a, b)
        // becomes CASE with the list null, a IS NOT NULL, a, b.
        FunctionCall call = (FunctionCall) column;

        Expression input1 = call.getArguments().get(0);
        Expression input2 = call.getArguments().get(1);
        ClauseList<Expression> list = new ClauseList<>();
        list.add(null);
        list.add(new ArgumentKey(input1, Operator.IS_NOT, Literal.nullLiteral()));
        list.add(input1);
        list.add(input2);

        // The call's alias, if it has one, carries over to the CASE call.
        if (call.hasAlias()) {
            return new FunctionCall("CASE", call.getAlias(), list);
        } else {
            return new FunctionCall("CASE", list);
        } // @end if ()
    }

    @Override
    public boolean accepts(Expression2 column) {
        if (!(column instanceof FunctionCall)) {
            return false;
        } // @end if ()

        FunctionCall fun = (FunctionCall) column;
        return StringUtil.isSameName("IFNULL", fun.getName())
               &&
               2 == fun.getArguments().size(); // must have 2 arguments.        
    }
}
