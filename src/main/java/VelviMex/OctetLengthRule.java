package VelviMex;

/**
 * The rule that rewrites single-argument LENGTH calls as OCTET_LENGTH.
 */
final class OctetLengthRule implements ValueResolver {

   /**
    * Rewrites the given LENGTH call as an OCTET_LENGTH call.
    *
    * @param expr the dialect-expression to process.
    * @return the processed expression.
    */
   @Override
   public Expression evaluate(Expression2 expr) throws Exception {
      FunctionCall func = (FunctionCall)expr;
      FunctionCall match = null;
      // An aliased call keeps its alias as the output name; otherwise LENGTH is passed as the
      // alias, so the output column is still named LENGTH.
      if (func.isAliased()) {
         match = new FunctionCall("OCTET_LENGTH", func.getColumnName(), func.getArguments());
      } else {
         match = new FunctionCall("OCTET_LENGTH", "LENGTH", func.getArguments());
      }

      return match;
   }

   /**
    * Checks if the input dialect-expression is suitable for processing within this callback object.
    *
    * @param expr the dialect-expression to check.
    * @return <i>true</i> if the callback can consume the input expression for evaluation; <i>false</i>, otherwise.
    */
   @Override
   public boolean accepts(Expression2 expr) {
      if (!(expr instanceof FunctionCall)) {
         return false;
      }

      FunctionCall func = (FunctionCall)expr;
      // Only LENGTH with exactly one argument is rewritten; any other arity is left to other
      // resolvers.
      return StringUtil.isEqual("LENGTH", func.getName()) && 1 == func.getArguments().size();
   }
}
