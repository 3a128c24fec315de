/*
 * Contract for testing whether an expression is handled, then evaluating it.
 */
package VelviMex;

public interface ValueResolver
{
	Expression evaluate(Expression2 expression) throws Exception;
	boolean accepts(Expression2 expression);
}
