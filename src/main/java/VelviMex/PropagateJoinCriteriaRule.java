/*
 * Rule for the PropagateJoinCriteria policy. It accepts only query blocks that match it and have
 * join criteria, then casts each to JoinNode and hands it to a new JoinPropagator together with
 * this rule's exceptions list.
 */
package VelviMex;

import java.util.List;

final class PropagateJoinCriteriaRule extends JoinCriteriaRule {
  public PropagateJoinCriteriaRule(ApiClient apiClient, List<Exception> exceptions) {
    super(JoinPolicy.PropagateJoinCriteria, apiClient, exceptions);
  }

  @Override
  public void process(QueryBlock op, ResultSink ctx) {
    JoinNode join = (JoinNode) op;
    JoinPropagator jp = new JoinPropagator(null, exceptions);
    jp.propagate(join, client, ctx);
  }

  @Override
  protected boolean accepts(QueryBlock op) {
    return matches(op) && op.hasJoinCriteria();
  }
}
