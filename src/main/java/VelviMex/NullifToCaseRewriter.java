/*
 * Pairs a test with a rewrite. accepts matches only a two-argument function call named NULLIF, and
 * evaluate turns such a call into a CASE call whose first argument appears both in the test and as
 * the result.
 */
package VelviMex;

// rewrites NULLIF(a, b) as CASE WHEN a = b THEN NULL ELSE a END
final class NullifToCaseRewriter
    implements ValueResolver
{

    @Override
    public Expression evaluate(Expression2 node)
        throws Exception
    {
        // The casts and the get(0) and get(1) calls assume accepts already returned true for this
        // node.
        FunctionCall call = (FunctionCall)node;
        Expression first = (Expression)call.getArguments().get(0);
        Expression second = (Expression)call.getArguments().get(1);
        ClauseList caseArguments = new ClauseList<>();
        caseArguments.add(null);
        caseArguments.add(new ArgumentKey(first, Operator.EQUAL, second));
        caseArguments.add(Literal.nullValue());
        // The same first node is referenced twice, once inside the equality test and once as the
        // else result.
        caseArguments.add(first);
        // A schema qualifier on the NULLIF call is carried over to the CASE call.
        if ( call.hasQualifier() ) {
            return new FunctionCall("CASE", call.getSchema(), caseArguments);
        } else {
            return new FunctionCall("CASE", caseArguments);
        }
    }

    @Override
    public boolean accepts(Expression2 node)
    {
        if ( !(node instanceof FunctionCall) ) {
            return false;
        }
        FunctionCall call = (FunctionCall)node;
        return (StringUtils.equalsSafe("NULLIF", call.getName()) && 2 == call.getArguments().size());
    }

}
