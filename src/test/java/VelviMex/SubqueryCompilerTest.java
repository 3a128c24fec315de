/*
 * Compiles the expression held in the statement context parameter that CompilerSettings names.
 * Each "@n" placeholder is bound from the context where it is set there; an unbound placeholder
 * takes its value from the array passed to evaluate.
 */
package VelviMex;

import static org.junit.Assert.*;

import org.junit.Test;

public class SubqueryCompilerTest
{
	@Test
	public void compilesTheContextsFormulaWithTheParametersItHolds() throws Exception
	{
		SubqueryCompiler compiler = new SubqueryCompiler(new CompilerSettings("formula"));
		StatementContext context = new StatementContext(null, null);
		context.setParameter("formula", "@1 * 2 + @2");
		context.setParameter("@1", "5");
		CompiledExpression partly = compiler.compileExpression(context);
		// @1 comes from the context as 5 and the unbound @2 from the array: 5 * 2 + 3 = 13, and
		// with 1, 11.
		assertEquals("13", partly.evaluate(new String[] { "3" }));
		assertEquals("11", partly.evaluate(new String[] { "1" }));

		context.setParameter("@2", "4");
		// With @2 now set in the context, the array supplies nothing: 5 * 2 + 4 = 14.
		assertEquals("14", compiler.compileExpression(context).evaluate(new String[0]));

		try
		{
			compiler.compileExpression(new StatementContext(null, null));
			fail();
		}
		catch (ExpressionException e)
		{
			// A context without the named parameter fails at compile time.
			assertEquals("The query has no expression 'formula'.", e.getMessage());
		}
	}
}
