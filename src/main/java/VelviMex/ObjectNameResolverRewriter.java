/*
 * Rule under JoinPolicy.ResolveObjectNames that hands each visited node to a fresh
 * ObjectNameResolver sharing this rule's error list.
 */
package VelviMex;

import java.util.List;

final class ObjectNameResolverRewriter extends JoinCriteriaRule
{
  public ObjectNameResolverRewriter(ApiClient connection, List<Exception> errors)
  {
    super(JoinPolicy.ResolveObjectNames, connection, errors);
  }

  @Override
  public void visit(QueryBlock node, ResultSink context)
  {
    ObjectNameResolver matcher = new ObjectNameResolver(null, errors);
    matcher.resolve(node, this.context, context);
  }

  @Override
  protected boolean matches(QueryBlock node)
  {
    // Accepts a node that passes either the default or the alternate check.
    return super.matchesDefault(node) || super.matchesAlternate(node);
  }
}
