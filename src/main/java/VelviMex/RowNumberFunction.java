/*
 * Defines _ROW_NUMBER_ as a non-aggregate function; evaluating it always returns -1.
 */
package VelviMex;

public class RowNumberFunction extends SqlFunction
{
  public RowNumberFunction()
  {
    super("_ROW_NUMBER_", 4, 0, 1);
  }

  @Override
  public Object evaluate(QueryContext context, Object[] arguments) throws Exception
  {
    return -1;
  }

  @Override
  public boolean isAggregate()
  {
    return false;
  }
}
