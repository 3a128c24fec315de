package VelviMex;

/**
 * Compiles an expression and passes the result through ExpressionOptimizer.
 * The expression is the formula the query context holds (see ExpressionCompiler).
 */
public class SubqueryCompiler extends ExpressionCompiler {

    public SubqueryCompiler(CompilerSettings settings) {
        super(settings);
    }

    public CompiledExpression compileExpression(QueryContext3 context) throws Exception {
        // Compiles first, then runs the optimizer on the compiled form in the same context.
        CompiledExpression compiled = compile(context);
        return new ExpressionOptimizer(compiled).optimize(context);
    }
}
