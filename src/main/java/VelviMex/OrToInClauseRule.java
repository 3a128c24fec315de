/*
 * Rewrites OR conditions in a query into IN clauses, and only applies when canRewrite accepts the
 * query. Exceptions raised during the rewrite are added to the shared errors list instead of being
 * thrown.
 */
package VelviMex;

import java.util.List;

public final class OrToInClauseRule
  extends JoinCriteriaRule
{
  public OrToInClauseRule(ApiClient apiClient, List<Exception> errors)
  {
    super(JoinPolicy.ReplaceOrLogicalOperatorWithInClause, apiClient, errors);
  }
  
  @Override
  public void apply(QueryBlock query, ResultSink row)
  {
    try
    {
      OrInRewriter visitor = new OrInRewriter();
      visitor.rewrite(new DmlStatement(query));
    }
    catch (Exception e)
    {
      errors.add(e);
    }
  }
  
  @Override
  protected boolean isApplicable(QueryBlock query)
  {
    return canRewrite(query);
  }
}
