package VelviMex;

import java.util.List;

class SubqueryRewriter extends QueryVisitor
{
  /**
   * Constructs a new SubqueryRewriter.
   *
   * @param cb The parent visitor
   * @param exceptions The list that collects exceptions
   */
  public SubqueryRewriter(QueryVisitor cb, List<Exception> exceptions)
  {
    super(cb, exceptions);
  }

  /**
   * Rewrites the conditions and join clauses of each select node.
   *
   * @param curNode The QueryNode currently being visited.
   * @param queryContext The QueryEnvironment currently being visited as a result of this QueryNode.
   * @param context The RewriteContext for the current query node.
   */
  @Override
  public void postVisit(Node curNode, QueryEnvironment queryContext, RewriteContext context) throws Exception
  {
    // Only expression nodes are rewritten; other nodes are left unchanged.
    if (!(curNode instanceof ExpressionNode))
      return;

    // A union is handled by visiting both sides, so nested unions recurse down to their select
    // nodes.
    if (curNode instanceof UnionNode)
    {
      postVisit(((UnionNode)curNode).getLeft(), queryContext, context);
      postVisit(((UnionNode)curNode).getRight(), queryContext, context);
      return;
    }

    // Any expression node that is not a union is assumed to be a SelectNode; another subtype fails
    // this cast.
    SelectNode selNode = (SelectNode)curNode;
    // The walk runs before the conditions are rewritten, so it sees the original WHERE and HAVING.
    NodeVisitor visitor = new NodeVisitor(this, this.exceptions, queryContext, context);
    visitor.walk((SelectNode)curNode);
    ExpressionRewriter rewriter = new ExpressionRewriter();
    Condition condition = selNode.getWhereCondition();
    if (condition != null)
    {
      // One rewriter serves both WHERE and HAVING; getResult is read right after each rewrite,
      // before the next call replaces it.
      rewriter.rewrite(condition);
      selNode.setWhereCondition((Condition)rewriter.getResult());
    }

    Condition havingCond = selNode.getHavingCondition();
    if (havingCond != null)
    {
      rewriter.rewrite(havingCond);
      selNode.setHavingCondition((Condition)rewriter.getResult());
    }


    QuerySpec querySpec = selNode.getQuerySpec();
    if (querySpec == null)
      return;

    JoinClause clause = querySpec.getJoin();
    if (clause == null)
      return;

    JoinClause newClause = rewriteJoin(clause);
    if (newClause != null)
    {
      // QuerySpec is rebuilt through its builder, not changed in place.
      QuerySpec newSpec = QuerySpec.builder(querySpec).withJoin(newClause).build();
      selNode.setQuerySpec(newSpec);
    }
  }

  /*
   * Recursively rebuilds the join clause with rewritten conditions.
   * A new join clause is returned if rewriting was necessary, otherwise
   * null is returned.
   */
  private JoinClause rewriteJoin(JoinClause clause) throws Exception
  {
    // Returns null when nothing changed, so callers swap in a new clause only when rewriting took
    // place.
    if (clause == null)
      return null;

    QuerySpec querySpec = clause.getQuerySpec();
    boolean rewritten = false;
    if (querySpec != null)
    {
      // Nested joins are rewritten first; when a child changes, this clause must be rebuilt to
      // hold the new spec.
      if (querySpec.getJoin() != null)
      {
        JoinClause newClause = rewriteJoin(querySpec.getJoin());
        if (newClause != null)
        {
          rewritten = true;
          querySpec = QuerySpec.builder(querySpec).withJoin(newClause).build();
        }
      }
    }

    boolean conditionRewritten = false;
    ExpressionRewriter rewriter = null;
    if (clause.getCondition() != null)
    {
      rewriter = new ExpressionRewriter();
      conditionRewritten = rewriter.rewrite(clause.getCondition());
    }

    // A rewritten condition wins; if only the nested spec changed, the original condition is kept.
    if (conditionRewritten)
      return new JoinClause(clause.getJoinType(), querySpec, (Condition)rewriter.getResult(), clause.getAlias(), clause.getHints());
    else if (rewritten)
      return new JoinClause(clause.getJoinType(), querySpec, clause.getCondition(), clause.getAlias(), clause.getHints());

    return null;
  }
}
