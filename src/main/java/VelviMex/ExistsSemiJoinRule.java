/*
 * Join-criteria rule for the EXISTS semi/anti join policy. isConvertible runs a Validator over a
 * query block, and rewrite builds a join, filter and projection chain and hands it to a
 * JoinBuilder.
 */
package VelviMex;

import java.util.List;

final class ExistsSemiJoinRule extends JoinCriteriaRule {

	public ExistsSemiJoinRule(final ApiClient pContext, final List<Exception> pErrors) {
		super(JoinPolicy.SemiAntiJoinEXISTS, pContext, pErrors);
	}

	@Override
	public void rewrite(QueryBlock pJoinNode, final RewriteContext pData) {
		JoinNode join = (JoinNode)pJoinNode;
		// Builds a join -> filter -> projection chain and applies it to the join node.
		Join existsJoin = new Join(JoinPolicy.SemiAntiJoinEXISTS, null, errors);
		Filter filter = new Filter(existsJoin, errors);
		Projection projection = new Projection(filter, errors);

		new JoinBuilder(projection, errors).build(join, context, pData);
	}

	@Override
	protected boolean isConvertible(final QueryBlock pJoin) {
		final Validator v = new Validator();
		try {
			// A validation exception is recorded in the shared errors list rather than thrown.
			v.validate(pJoin);
		} catch (Exception e) {
			errors.add(e);
		}
		return v.isValid();
	}

}
