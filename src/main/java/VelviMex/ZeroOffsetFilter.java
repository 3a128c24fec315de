/*
 * In an OFFSET clause, removes zero offsets by returning null: a NUMBER constant equal to zero, or
 * a function call that plans without errors as kind EXPR and evaluates to Integer 0. Other
 * constants in that clause are kept and other nodes go to the superclass's filterNode. Outside
 * OFFSET, filterNode defers to the superclass and filterExpression returns its input unchanged.
 */
package VelviMex;

public class ZeroOffsetFilter extends QueryTransformer {
   private final ValueConverter expressionCompiler = ValueConverters.DEFAULT;
   private AbstractSessionContext evaluator;
   private final Connection2 source;

   public ZeroOffsetFilter(Connection2 source) {
      this.source = source;
   }

   @Override
   protected Expression filterNode(Expression expr) throws Exception {
      if (isOffsetMode() && expr.isConstant()) {
         if (isZeroNumber(expr.getConstant())) {
            return null;
         }
         return expr;
      }
      else {
         return super.filterNode(expr);
      }
   }

   @Override
   protected Expression2 filterExpression(Expression2 expr) throws Exception {
      if (isOffsetMode() && expr instanceof FunctionCall) {
         QueryExecutor executor = expressionCompiler.compile(expr);
         CompiledStatement plan = null;
         // A planning failure is swallowed and leaves plan null, which keeps the expression.
         try {
            plan = executor.plan(evaluator());
         }
         catch (Exception e) {
            ;
         }
         if (plan == null || plan.hasErrors() || !StringUtil.isEqual(plan.getKind(), "EXPR")) {
            return expr;
         }
         Object comparisonData = executor.execute(evaluator(), null);
         // Only an Integer result of 0 removes the call; a zero of any other numeric type is kept.
         if (comparisonData instanceof Integer && ((Integer)comparisonData).intValue() == 0) {
            return null;
         }
         else {
            return expr;
         }
      }
      else {
         return expr;
      }
   }

   private boolean isOffsetMode() {
      return clauseType == ClauseType.OFFSET;
   }

   private boolean isZeroNumber(Constant expr) throws Exception {
      return isNumberLiteral(expr) && expr.getNumber(0L) == 0L;
   }

   private boolean isNumberLiteral(Constant node) {
      return node.getDataType() == DataType.NUMBER;
   }

   private AbstractSessionContext evaluator() {
      if (evaluator == null) {
         // The evaluator is built on first use and then reused; source must be a
         // QueryExecutionContext for this cast to succeed.
         evaluator = new SessionEvaluator((QueryExecutionContext)source, sourceIndex, null);
      }
      return evaluator;
   }
}
