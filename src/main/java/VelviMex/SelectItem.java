package VelviMex;

/**
 * The same node as {@link Expression} (see there).
 */
abstract class SelectItem extends SqlExpression
{
}
