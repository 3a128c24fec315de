package VelviMex;

/// <summary> Wraps operands of logical and NOT conditions that are not conditions themselves into
/// "IS PREDICT TRUE" comparisons against the boolean TRUE constant.</summary>
class ExpressionRewriter extends ExpressionRewriter2 {
  @Override
  protected Condition rewriteCondition(Condition c_) throws Exception {
    // Both sides of AND or OR are rewritten, and any side that is not a condition is turned into a
    // test against TRUE.
    if (c_ instanceof AndFilter) {
      AndFilter f_ = (AndFilter) c_;
      Expression x1_ = rewriteExpression(f_.getLeft());
      if (!(x1_ instanceof Condition)) {
        x1_ = new ArgumentKey(x1_, Operator.IS, "PREDICT TRUE", new Literal(Constant.trueConstant()));
      }
      Expression x2_ = rewriteExpression(f_.getRight());
      if (!(x2_ instanceof Condition)) {
        x2_ = new ArgumentKey(x2_, Operator.IS, "PREDICT TRUE", new Literal(Constant.trueConstant()));
      }
      // A new node is built only if a side changed, so the same instance comes back when nothing
      // was rewritten.
      if (x1_ != f_.getLeft() || x2_ != f_.getRight()) {
        return new AndFilter(x1_, f_.getOperator(), x2_);
      }
    } else if (c_ instanceof NotPredicate) {
      Expression x3_ = ((NotPredicate) c_).getOperand();
      // A plain operand under NOT is compared with TRUE and not rewritten any further.
      if (!(x3_ instanceof Condition)) {
        Constant booleanConstant_ = new Constant(DataType.BOOLEAN, "TRUE");
        Expression predictExpression_ =
            new ArgumentKey(x3_, Operator.IS, "PREDICT TRUE", new Literal(booleanConstant_));
        return new NotPredicate(predictExpression_);
      }
      // An operand that is a condition is rewritten recursively, and the NOT is rebuilt only when
      // the result is a new object.
      Condition newargument_ = rewriteCondition((Condition) x3_);
      if (newargument_ != x3_) {
        return new NotPredicate(newargument_);
      }
    } else {
      return super.rewriteCondition(c_);
    }
    // Reached when nothing changed, so the caller can use identity to see that no rewrite
    // happened.
    return c_;
  }
}
