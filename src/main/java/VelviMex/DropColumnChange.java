/*
 * Query node of change type DROP_COLUMN over a list of table references, recording whether a
 * parameter is present.
 */
package VelviMex;

/**
 * DROP COLUMN node
 *
 */
public final class DropColumnChange extends AbstractQueryNode
{
  public DropColumnChange(ClauseList<TableRef> tableRefs, boolean hasParameter)
  {
    super(ChangeType.DROP_COLUMN, (ClauseList) tableRefs, false, true, hasParameter);
  }
}
