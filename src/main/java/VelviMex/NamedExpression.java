package VelviMex;

/**
 * The same node as {@link Expression} (see there).
 */
abstract class NamedExpression extends SelectItem
{
}
