package VelviMex;

/**
 * The same node as {@link Expression} (see there).
 */
abstract class SqlExpression extends Expression2
{
}
