package VelviMex;

/**
 * The same node as {@link Expression} (see there).
 */
abstract class Expression2 extends Expression
{
}
