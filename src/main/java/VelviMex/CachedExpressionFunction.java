/*
 * Evaluates the expression given as the first argument against the remaining arguments, compiling
 * each distinct expression text once and reusing the compiled form from compiledCache on later
 * calls.
 */
package VelviMex;

import java.util.Hashtable;

public class CachedExpressionFunction extends ArgumentFunction implements TemplateFunction {

  private Hashtable<String, CompiledExpression> compiledCache = new Hashtable<String, CompiledExpression>();

  @Override
  public String evaluate(String[] args) throws ProtocolException {
    if (args.length < 1) {
      throw ProtocolErrors.create("EXPR", "You must set one parameter.", new Object[0]);
    }

    String expressionStr = args[0];
    CompiledExpression exp = null;
    if (compiledCache.containsKey( expressionStr )) {
      exp = compiledCache.get( expressionStr );
    } else {
      // A text that fails to compile is not cached, so every later call with it compiles and fails
      // again.
      try {
        exp = CompiledExpression.compile( expressionStr );
        compiledCache.put( expressionStr, exp );
      } catch (Exception e) {
        throw new ProtocolException("EXPR", StringUtils.errorMessage(e));
      }
    }

    // When args has length 1, the parameter array is empty.
    String[] params = new String[args.length-1];
    System.arraycopy(args, 1, params, 0, args.length-1);
    try {
      return exp.evaluate( params );
    } catch (ExpressionException e) {
      throw new ProtocolException("EXPR", StringUtils.errorMessage(e));
    }
  }
}
