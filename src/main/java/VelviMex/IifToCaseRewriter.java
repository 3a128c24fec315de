/*
 * Expression rewriter that turns IIF(a, b, c) into a CASE function call and keeps any qualifier.
 * accepts screens for a FunctionCall named IIF, in any case, with exactly three arguments, and
 * evaluate performs the rewrite.
 */
package VelviMex;

/**
 * Replaces a three-argument IIF call with a CASE expression.
 */
final class IifToCaseRewriter implements ValueResolver {

   @Override
   public Expression evaluate(final Expression2 expr) throws Exception {
      // Non-IIF expressions come back unchanged. An IIF is cast to FunctionCall and read at
      // argument positions 0 to 2, so callers should check accepts first.
      if (StringUtils.equalsIgnoreCase("IIF", expr.getName()) == false)
         return expr;
      FunctionCall fc = (FunctionCall) expr;
      ClauseList args =
               new ClauseList();
      // The new argument list is a leading null followed by the three original arguments in order.
      args.add(null);
      args.add(fc.getArguments().get(0));
      args.add(fc.getArguments().get(1));
      args.add(fc.getArguments().get(2));

      if (expr.isQualified() == true)
         return new FunctionCall("CASE", fc.getQualifier(), args);
      else
         return new FunctionCall("CASE", args);
   }

   @Override
   public boolean accepts(Expression2 expr) {
      if (!(expr instanceof FunctionCall))
         return false;
      FunctionCall fc = (FunctionCall) expr;

      if (StringUtils.equalsIgnoreCase("IIF", fc.getName()) && 3 == fc.getArguments().size())
         return true;
      return false;
   }
}
