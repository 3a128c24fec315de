/*
 * Join-criteria rule that rewrites LIKE conditions into equality. visit wraps the query block in a
 * DmlStatement and runs LikeToEqualsTransformer over it. Any exception goes into the shared errors
 * list instead of propagating, and isApplicable defers to isCandidate.
 */
package VelviMex;

import java.util.List;

public final class TransformLikeToEqualsRule extends JoinCriteriaRule
{
  public TransformLikeToEqualsRule(ApiClient dbContext, List<Exception> exceptions)
  {
	super(JoinPolicy.TransformLikeToEquals, dbContext, exceptions);
  }

  @Override
  public void visit(QueryBlock expression, ResultSink appendTo)
  {
    try
    {
      LikeToEqualsTransformer filter = new LikeToEqualsTransformer();
      DmlStatement stmt = new DmlStatement(expression);
      filter.transform(stmt);
    }
    catch (Exception ex)
    {
      errors.add(ex);
    }
  }

  @Override
  protected boolean isApplicable(QueryBlock expression)
  {
    return isCandidate(expression);
  }
}
