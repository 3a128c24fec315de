package VelviMex;

/**
 * The same tree rewriter as {@link QueryTransformer}.
 */
abstract class ExpressionRewriter2 extends QueryTransformer
{
}
