/*
 * Makes every operand of a logical filter or NOT predicate a condition. Filter operands go through
 * rewriteExpression first, NOT operands that are already conditions are rewritten recursively, and
 * all other conditions go to the base rewriter.
 */
package VelviMex;

/// <summary> Wraps operands of logical and NOT conditions that are not conditions themselves into
/// "IS PREDICT TRUE" comparisons against the boolean TRUE constant.</summary>
class ExpressionRewriter extends ExpressionRewriter2 {
  @Override
  protected Condition rewriteCondition(Condition condition) throws Exception {
    if (condition instanceof AndFilter) {
      AndFilter filter = (AndFilter) condition;
      Expression left = rewriteExpression(filter.getLeft());
      if (!(left instanceof Condition)) {
        left = new ArgumentKey(left, Operator.IS, "PREDICT TRUE", new Literal(Constant.trueConstant()));
      }
      Expression right = rewriteExpression(filter.getRight());
      if (!(right instanceof Condition)) {
        right = new ArgumentKey(right, Operator.IS, "PREDICT TRUE", new Literal(Constant.trueConstant()));
      }
      // A new filter is built only when an operand object changed; otherwise control falls through
      // and the original filter is returned.
      if (left != filter.getLeft() || right != filter.getRight()) {
        return new AndFilter(left, filter.getOperator(), right);
      }
    } else if (condition instanceof NotPredicate) {
      Expression operand = ((NotPredicate) condition).getOperand();
      if (!(operand instanceof Condition)) {
        // This branch builds its TRUE constant with a typed constructor, where the filter branch
        // uses Constant.trueConstant().
        Constant booleanConstant = new Constant(DataType.BOOLEAN, "TRUE");
        Expression predictExpression =
            new ArgumentKey(operand, Operator.IS, "PREDICT TRUE", new Literal(booleanConstant));
        return new NotPredicate(predictExpression);
      }
      Condition newOperand = rewriteCondition((Condition) operand);
      if (newOperand != operand) {
        return new NotPredicate(newOperand);
      }
    } else {
      return super.rewriteCondition(condition);
    }
    return condition;
  }
}
