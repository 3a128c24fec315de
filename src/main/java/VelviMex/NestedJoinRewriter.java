package VelviMex;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites the join chain of a select block.
 *
 * <p>
 * Joins that can be moved are rebuilt onto the block's own spec, which is then
 * wrapped in an aliased spec together with the first join that cannot be moved.
 * Condition parts of inner joins that refer to nested joins are pulled into the
 * block's condition.
 * </p>
 */
public class NestedJoinRewriter extends BaseRewriter {
	/**
	 * Creates the rewriter.
	 *
	 * @param analyzer analyzer that exposes the query tree and analysis results
	 */
	public NestedJoinRewriter(QueryAnalyzer analyzer) {
		super(analyzer);
	}

	/**
	 * Returns whether this rewrite should run.
	 *
	 * @return always {@code true}
	 */
	@Override
	public boolean isApplicable() {
		return true;
	}

	/**
	 * Rewrites the select block if its join chain can be restructured.
	 *
	 * @param analyzer the query analyzer for the block being transformed
	 * @param data     rewrite context
	 * @return a rewritten select block, or {@code null} if nothing was rewritten
	 * @throws Exception if a join or clause cannot be cloned or rebuilt
	 */
	@Override
	protected JoinNode rewrite(QueryAnalyzer analyzer, RewriteContext data) throws Exception {
		QueryBlock select = analyzer.getNode();

		if (!(select instanceof SelectBlock))
			return null;

		List<?> joins = analyzer.getClauses(ClauseKind.Join);

		QuerySpec spec = select.getSpec();

		if(spec==null)
			return null;

		if (isTrivialSpec(spec))
			return null;

		SelectBlock result = (SelectBlock) select.clone();
		ClauseList<JoinClause> clause = null;
		List<Condition> c = null;

		Condition condition = null;
		QuerySpec spec0 = null;
		JoinType type = null;
		Condition condition0 = null;

		// Walks the join chain one link at a time, moving spec onto the joined spec. The first
		// join that cannot be moved stops the walk, and its spec, condition and type are kept in
		// spec0, condition0 and type.
		while (spec != null && spec.getJoinClause() != null) {
			JoinClause clause0 = spec.getJoinClause();
			QuerySpec spec1 = spec.getOuterSpec();
			spec = clause0.getSpec();

			// A join stays movable unless one of the checks below clears this flag.
			boolean flag = true;

			Condition condition1 = clause0.getCondition();

			// A trivial joined spec ends the walk; that join becomes the one that is kept in
			// place.
			if (isTrivialSpec(spec))
				flag = false;
			else if (joins != null) {
				for (Object obj : joins) {
					if (obj == null)
						continue;

					// These are identity checks. A join is pinned when the analyzer lists the
					// clause or its condition itself.
					if (obj == clause0 || obj == condition1) {
						flag = false;
						break;
					}

					// A join is also pinned when the outer spec, or that spec's join clause, is
					// listed.
					if (spec1 != null && (obj == spec1 || obj == spec1.getJoinClause())) {
						flag = false;
						break;
					}

					// An inner join whose condition nests a listed node can still move once that
					// node's conjunct is split out. Any other join type, or a condition that
					// cannot be split, stops the walk.
					if (QueryAnalyzer.classify(condition1, obj) == QueryAnalyzer.NodeRelation.Nested) {
						JoinType type0 = clause0.getJoinType();
						if (type0 != JoinType.INNER) {
							flag = false;
							break;
						} else {
							Condition[] c0 = splitConjunction(condition1, obj);
							if (c0 == null) {
								flag = false;
								break;
							}

							// Extracted conjuncts pile up with AND, oldest on the left, and later
							// go into the block's condition.
							condition = (condition == null ? c0[0] : new AndFilter(condition, FilterOperator.And, c0[0]));
							// The remainder replaces condition1, so the next listed node is
							// checked against the reduced predicate.
							condition1 = c0[1];
						}
					}
				}
			}

			if (!flag) {
				spec0 = spec;
				condition0 = condition1;
				type = clause0.getJoinType();
				break;
			}

			if (clause == null)
				clause = new ClauseList<JoinClause>();

			if (c == null)
				c = new ArrayList<Condition>();

			clause.add(clause0);
			c.add(condition1);
		}

		// No movable join was found, so nothing is rewritten.
		if (clause == null)
			return null;

		JoinClause clause1 = null;

		// Built from last to first so each join wraps the one after it. For joins A, B, C: C gets
		// null, B gets C, A gets B.
		for (int i = clause.size() - 1; i >= 0; i--) {
			QuerySpec spec2 = rebuildSpec(clause.get(i).getSpec(), clause1);
			Condition condition2 = c.get(i);
			JoinType type1 = clause.get(i).getJoinType();
			clause1 = new JoinClause(type1, spec2, condition2);
		}

		QuerySpec spec3 = rebuildSpec(result.getSpec(), clause1);
		// spec0 is null when the chain ran out without a stop, so the wrapper then has no join
		// clause.
		JoinClause clause2 = spec0 == null ? null : new JoinClause(type, spec0, condition0);
		// The wrapper spec has only an alias, the kept join and the rebuilt block spec as its
		// outer spec. Join node and hint are cleared.
		QuerySpec spec4 = QuerySpec.create(null, null, alias("mj1234567890")).withJoinClause(clause2).withOuterSpec(spec3).withJoinNode((JoinNode) null).withHint((QueryHint) null).build();
		result.setSpec(spec4);
		Condition current = result.getCondition();

		// The existing condition stays on the left and the pulled-in conjuncts are ANDed after it.
		if (condition != null) {
			if (current != null)
				result.setCondition(new AndFilter(current, FilterOperator.And, condition));
			else
				result.setCondition(condition);
		}

		return result;
	}

	/**
	 * Rebuilds a query spec with a replacement join clause.
	 *
	 * @param spec source query spec to copy
	 * @param clause replacement join clause for the rebuilt spec
	 * @return a new query spec containing the provided join clause
	 */
	public static QuerySpec rebuildSpec(QuerySpec spec, JoinClause clause) {
		// Only the listed parts are copied. The join clause is replaced, and anything not listed,
		// such as a join node or hint, is not carried over.
		return QuerySpec.create(spec.getSelectList(), spec.getFromList(), spec.getWhereClause())
				.withGroupBy(spec.getGroupBy()).withJoinClause(clause)
				.withOuterSpec(spec.getOuterSpec()).withOrderBy(spec.getOrderBy())
				.withLimit(spec.getLimit()).withHaving(spec.getHaving()).withOffset(spec.getOffset()).build();
	}

	/**
	 * Splits a nested conjunctive predicate around the referenced branch.
	 *
	 * @param condition condition to split
	 * @param skip      the referenced node to split around
	 * @return an array containing the extracted branch-relevant condition and the
	 *         remaining predicate, or {@code null} when the condition cannot be
	 *         split
	 */
	private Condition[] splitConjunction(Condition condition, Object skip) {
		// Only AND nodes can be split. Any other shape returns null.
		if (condition instanceof AndFilter) {
			AndFilter condition0 = (AndFilter) condition;

			if (condition0.getOperator() != FilterOperator.And)
				return null;

			Expression expr = condition0.getLeft();
			if (!(expr instanceof Condition))
				return null;

			Condition condition1 = (Condition) expr;

			Expression expr0 = condition0.getRight();
			if (!(expr0 instanceof Condition))
				return null;

			Condition condition2 = (Condition) expr0;

			// The result is always {extracted, remainder}. A direct child match comes back without
			// building a new node.
			if (condition1 == skip)
				return new Condition[] { condition1, condition2 };
			if (condition2 == skip)
				return new Condition[] { condition2, condition1 };

			// The left side is searched before the right. The remainder is rebuilt by ANDing what
			// is left with the untouched sibling.
			if (QueryAnalyzer.classify(condition1, skip) == QueryAnalyzer.NodeRelation.Nested) {
				Condition[] condition3 = splitConjunction(condition1, skip);

				if (condition3 == null)
					return null;

				return new Condition[] { condition3[0],
						new AndFilter(condition3[1], FilterOperator.And, condition2) };
			} else if (QueryAnalyzer.classify(condition2, skip) == QueryAnalyzer.NodeRelation.Nested) {
				Condition[] condition3 = splitConjunction(condition2, skip);

				if (condition3 == null)
					return null;

				return new Condition[] { condition3[0],
						new AndFilter(condition3[1], FilterOperator.And, condition1) };
			}
		}

		return null;
	}
}
