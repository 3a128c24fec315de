/*
 * Rule under JoinPolicy.OffsetNormalizer that wraps each visited node in a DmlStatement and runs a
 * ZeroOffsetFilter built from the parent connection over it.
 */
package VelviMex;

import java.util.List;

public class OffsetNormalizerRewriter extends JoinCriteriaRule
{
  private Connection2 connection;

  public OffsetNormalizerRewriter(ApiClient connection, Connection2 parent, List<Exception> errors)
  {
    super(JoinPolicy.OffsetNormalizer, connection, errors);
    this.connection = parent;
  }

  @Override
  public void visit(QueryBlock node, ResultSink context)
  {
    try
    {
      ZeroOffsetFilter offsetFilter = new ZeroOffsetFilter(connection);
      offsetFilter.apply(new DmlStatement(node));
    }
    catch (Exception ex)
    {
      // Failures are collected in errors instead of thrown, so visit returns normally.
      errors.add(ex);
    }
  }

  @Override
  protected boolean matches(QueryBlock node)
  {
    return matchesDefault(node);
  }
}
