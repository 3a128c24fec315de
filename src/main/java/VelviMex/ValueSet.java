package VelviMex;

/**
 * The resolved operand as SearchQueryBuilder names it.
 */
public class ValueSet extends ResolvedOperand
{
}
