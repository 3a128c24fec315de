/*
 * Converts a one-argument MICROSECOND call into EXTRACT, with a MICROSECOND string literal as the
 * first argument. Any qualifier is kept, and the call is then handed to a shared extract rewriter,
 * which produces the final expression.
 */
package VelviMex;

/**
 * Rewrites MICROSECOND(x) as EXTRACT(MICROSECOND, x).
 */
final class MicrosecondExtractRewriter implements ValueResolver {
    private static final Literal MICROSECOND_LITERAL = new Literal(new Constant(DataType.STRING, "MICROSECOND"));
    private static final ExtractFunctionRewriter rewriter = new ExtractFunctionRewriter();

    @Override
    public Expression evaluate(Expression2 expression) throws Exception {
        FunctionCall functionCall = (FunctionCall) expression;
        ClauseList argumentList = new ClauseList<>();
        argumentList.add(MICROSECOND_LITERAL);
        argumentList.add(((FunctionCall) expression).getArguments().get(0));
        if (functionCall.hasQualifier()) {
            functionCall = new FunctionCall("EXTRACT", functionCall.getQualifier(), argumentList);
        } else {
            functionCall = new FunctionCall("EXTRACT", argumentList);
        }
        return rewriter.rewrite(functionCall);
    }

    @Override
    public boolean accepts(Expression2 expression) {
        // Accepts only a FunctionCall named MICROSECOND, in any case, with exactly one argument.
        // evaluate relies on this check for its cast and for get(0).
        return (expression instanceof FunctionCall) && StringUtil.equalsIgnoreCase("MICROSECOND", expression.getName()) && ((FunctionCall) expression).getArguments().size() == 1;
    }
}
