/*
 * Rewrites a select block after the base transform. When its expression is a literal and the
 * analyzer has no Limit clause, the parent's target block gets a limit that covers both the offset
 * and the limit of this block.
 */
package VelviMex;

public class LimitAwareInterceptor extends BaseTransformer {
  public LimitAwareInterceptor(QueryAnalyzer analyzer) {
    super(analyzer);
  }

  @Override
  protected JoinNode transform(QueryAnalyzer analyzer, RewriteContext context) throws Exception {
    SelectBlock q = (SelectBlock)super.transform(analyzer, context);

    if(q == null) {
      return null;
    }

    boolean hasLimit = q.getExpression() instanceof Literal && analyzer.getClause(ClauseKind.Limit) == null;

    if(hasLimit) {
      int limitValue = q.getLimit() == null ? 0 : q.getLimit();
      // no OFFSET is offset 0; one that is no constant is -1
      int offsetValue = q.getOffsetClause() == null ? 0 : q.getOffset() == null ? -1 : q.getOffset();

      // E.g. LIMIT 10 OFFSET 5 gives the parent a limit of 15, and LIMIT 10 with no OFFSET gives
      // 10; a zero or missing limit, or a non-constant offset, adds nothing.
      if(offsetValue > -1 && limitValue > 0) {
        //give the parent query a limit of offset + limit
        Integer newLimitValue = offsetValue + limitValue;
        Literal newLimit = new Literal(new Constant(4, newLimitValue, null));

        ((SelectBlock)q.getParent().getTarget()).addLimit(newLimit);
      }
    }

    return q;
  }
}
