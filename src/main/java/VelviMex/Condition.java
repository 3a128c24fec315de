package VelviMex;

/**
 * A boolean expression: WHERE, HAVING and ON conditions.
 */
abstract class Condition extends NamedExpression
{
}
