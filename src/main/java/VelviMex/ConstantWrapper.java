package VelviMex;

/**
 * An expression that holds a constant value: the same node as {@link Literal}.
 */
abstract class ConstantWrapper extends NamedExpression
{
}
