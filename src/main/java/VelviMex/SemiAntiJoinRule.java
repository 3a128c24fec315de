/*
 * Registers under the SemiAntiJoinIN policy; apply chains a projection over a filter over a semi
 * join and has JoinBuilder build from q, which must be a JoinNode for the cast to succeed.
 */
package VelviMex;

import java.util.List;

/** Validates the query and attempts semi/anti join rewrites. */
final class SemiAntiJoinRule extends JoinCriteriaRule {

  public SemiAntiJoinRule(ApiClient convert, List<Exception> ex) {
    super(JoinPolicy.SemiAntiJoinIN, convert, ex);
  }

  @Override
  public void apply(Node q, ResultSink child) {
    Join semijoin = new Join(JoinPolicy.SemiAntiJoinIN, null, errors);
    Filter filter = new Filter(semijoin, errors);
    Projection project = new Projection(filter, errors);
    new JoinBuilder(project, errors).build((JoinNode) q, client, child);
  }

  @Override
  protected boolean isApplicable(Node q) {
    Validator v = new Validator();
    // An exception is added to errors instead of thrown, so the answer still comes from isValid().
    try {
      v.validate(q);
    } catch (Exception e) {
      errors.add(e);
    }
    return v.isValid();
  }
}
