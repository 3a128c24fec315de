/*
 * Rule under JoinPolicy.EquiInnerJoin that takes nodes passing the default match and hands each to
 * a fresh EquiJoinRewriter sharing this rule's error list.
 */
package VelviMex;

import java.util.List;

final class InnerJoinRewriter extends JoinCriteriaRule
{
  public InnerJoinRewriter(ApiClient connection, List<Exception> errors)
  {
    super(JoinPolicy.EquiInnerJoin, connection, errors);
  }

  @Override
  public void visit(QueryBlock node, ResultSink context)
  {
    EquiJoinRewriter matcher = new EquiJoinRewriter(null, errors);
    matcher.rewrite((ExpressionNode)node, this.context, context);
  }

  @Override
  protected boolean matches(QueryBlock node)
  {
    return super.matchesDefault(node);
  }
}
