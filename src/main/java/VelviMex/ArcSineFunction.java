/*
 * Implements a one-argument ASIN function: a null argument yields null, otherwise the number's arc
 * sine in radians is returned through toResult.
 */
package VelviMex;

public class ArcSineFunction
  extends BaseFunction
{
  public ArcSineFunction()
  {
    super("ASIN", 8, 1, 1);
  }
  
  @Override
  public Object evaluate(QueryContext context, Object[] args)
    throws Exception
  {
    checkArguments(args);
    if (isNull(args[0])) {
      return null;
    }
    double rad = ValueFormatter.toDouble(args[0], 0.0D);
    return toResult(Math.asin(rad));
  }
}
