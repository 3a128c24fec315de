package VelviMex;

import java.util.EnumSet;
import java.util.Set;

/**
 * The same tree rewriter as {@link QueryTransformer}. Its static part serves the block rewriters:
 * an expression rewritten through a {@link NodeMatcher}, and a join of a FROM chain replaced.
 */
abstract class ExpressionRewriter2 extends QueryTransformer
{
	/** The join kinds whose tables a column name of the block can refer to: all of them. */
	static final Set<JoinType> rules = EnumSet.allOf(JoinType.class);

	/** True for a block a column rewriter has nothing to do on: one without a FROM clause. */
	static boolean shouldSkip(QueryBlock block, ResultSink sink)
	{
		// A block without a spec, that is without a FROM clause, is skipped; the sink is not
		// consulted.
		return block.getSpec() == null;
	}

	/**
	 * The expression with every node the matcher picks replaced (the matcher sees each node with
	 * the node it is an operand of); the operands of a picked node are not walked. Unchanged
	 * nodes come back as the same instances.
	 */
	static Expression rewrite(Expression expression, Expression parent, NodeMatcher matcher) throws Exception
	{
		return new MatcherRewriter(matcher, parent).visit(expression);
	}

	/** The spec with the join link old (see {@link QuerySpec#getJoin()}) replaced by the new one; the spec itself when old is not one of its joins. */
	static QuerySpec replaceJoin(QuerySpec spec, TableReference old, TableReference replacement)
	{
		// indexOf finds an equal link; the loop then moves index to the last position holding that
		// very instance.
		int index = old.source == null ? -1 : spec.getJoins().indexOf(old.source);
		for (int i = 0; index >= 0 && i < spec.getJoins().size(); i++)
		{
			if (spec.getJoins().get(i) == old.source)
				index = i;
		}
		if (index < 0)
			return spec;
		QuerySpec.Builder b = QuerySpec.copyOf(spec);
		b.withJoin(null);
		// Only the links before old are passed again, and the replacement follows them, so nothing
		// after old is carried over.
		for (int i = 0; i < index; i++)
			b.withJoin(spec.getJoins().get(i));
		return b.withJoin(replacement).build();
	}

	private static final class MatcherRewriter extends ExpressionRewriter2
	{
		private final NodeMatcher matcher;
		private Expression parent;

		MatcherRewriter(NodeMatcher matcher, Expression parent)
		{
			this.matcher = matcher;
			this.parent = parent;
		}

		@Override
		protected Expression visit(Expression expression) throws Exception
		{
			if (expression == null)
				return null;
			// A picked node is replaced whole, and its operands are not visited.
			if (matcher.matches(expression, parent))
				return matcher.replace(expression, parent);
			Expression outer = parent;
			// The node becomes the parent while its operands are walked; finally restores the
			// outer parent for the next sibling, even after an exception.
			parent = expression;
			try
			{
				return rewriteExpression(expression);
			}
			finally
			{
				parent = outer;
			}
		}
	}
}
