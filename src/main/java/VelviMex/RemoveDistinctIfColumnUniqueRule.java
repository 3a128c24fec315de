/*
 * Query rule that runs a RemoveDistinctVisitor over a query block; matching is left to isMatch.
 */
package VelviMex;

import java.util.List;

final class RemoveDistinctIfColumnUniqueRule extends JoinCriteriaRule {
  public RemoveDistinctIfColumnUniqueRule(ApiClient context, List<Exception> callback) {
    super(JoinPolicy.RemoveDistinctIfColumnUnique, context, callback);
  }

  @Override
  public void apply(QueryBlock node, ResultSink callback) {
    RemoveDistinctVisitor visitor = new RemoveDistinctVisitor(context);

    try {
      node.accept(visitor);
    }
    catch(Exception e) {
      // A failed visit is recorded in the error list instead of being thrown, so the caller
      // continues.
      this.errors.add(e);
    }

  }

  @Override
  protected boolean matches(QueryBlock query) {
    return this.isMatch(query);
  }
}
