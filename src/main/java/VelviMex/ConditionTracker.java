package VelviMex;

import java.util.HashMap;

/// <summary>Transforms a query so that not-equal conditions on a column get an additional
/// IS NOT NULL check, unless IS / IS NOT null conditions on the same column cancel them out.
/// </summary>
public class ConditionTracker extends QueryTransformer {
  /// <summary>Condition tracking State.</summary>
  private final HashMap<String, Integer> counts = new HashMap<String, Integer>();
  /// <summary>Whether an <see cref="FilterOperator.Or"/> condition exists.</summary>
  private boolean hasOr = false;

  /// <summary>Adjusts the <see cref="ConditionTracker.counts"/> for <paramref name="c"/> or
  /// removes them when they would cancel each other out. Only tracks not-equal and IS / IS NOT
  /// null operators.</summary>
  /// <param name="c">The condition to track.</param>
  private void trackCondition(Expression c) {
    if (c instanceof AndFilter) {
      AndFilter f = (AndFilter) c;
      if (f.getOperator() == FilterOperator.And) {
        trackCondition(f.getLeft());
        trackCondition(f.getRight());
      } else if (f.getOperator() == FilterOperator.Or) {
        // OR branches are not counted here; they are handled one by one through separate trackers
        // in rewriteCondition.
        hasOr = true;
      }
    } else if (c instanceof ArgumentKey && ((ArgumentKey) c).getLeft() instanceof ColumnRef) {
      ArgumentKey k = (ArgumentKey) c;
      if (k.getOperator() == Operator.NOT_EQUAL) {
        String r = ((ColumnRef) k.getLeft()).getName();
        // The entry is removed once the count would come back to zero; after one not-equal and one
        // IS NULL nothing is left to adjust.
        if (cancelsOut(r, false)) {
          counts.remove(r);
        } else {
          adjustCount(r, false);
        }
      } else if (k.getOperator() == Operator.IS || k.getOperator() == Operator.IS_NOT) {
        // Only comparisons with the shared null constant count, so IS or IS NOT against other
        // values are ignored.
        if (k.getRight().getConstant() == Constant.nullConstant()) {
          String r = ((ColumnRef) k.getLeft()).getName();
          if (cancelsOut(r, true)) {
            counts.remove(r);
          } else {
            adjustCount(r, true);
          }
        }
      }
    }
  }

  @Override
  protected Condition rewriteCondition(Condition c) throws Exception {
    if (c instanceof AndFilter) {
      AndFilter f = (AndFilter) c;
      // Each OR side goes through its own tracker, so counts on one side never affect the other.
      if (f.getOperator() == FilterOperator.Or) {
        try {
          DmlStatement res = wrapInTable(f.getLeft());
          (new ConditionTracker()).transform(res);
          DmlStatement working = wrapInTable(f.getRight());
          (new ConditionTracker()).transform(working);

          return new AndFilter(res.getSelect().getWhere(), FilterOperator.Or, working.getSelect().getWhere());
        } catch (Exception e) {
        }
      }
    } else if (c instanceof ArgumentKey) {
      ArgumentKey k = (ArgumentKey) c;
      String r = k.getLeft() instanceof ColumnRef ? ((ColumnRef) k.getLeft()).getName() : null;
      // A not-equal gains IS NOT NULL only while its column still has a nonzero count.
      if (k.getOperator() == Operator.NOT_EQUAL && counts.containsKey(r)) {
        ArgumentKey adjustment =
            new ArgumentKey(k.getLeft(), Operator.IS_NOT, Literal.nullLiteral());
        return new AndFilter(c, FilterOperator.And, adjustment);
      }
    }
    return super.rewriteCondition(c);
  }

  @Override
  public boolean transform(DmlStatement q) throws Exception {
    trackCondition(q.getSelect().getWhere());
    // Nothing to change when no counts remain and no OR exists, so false reports that the query
    // was left as is.
    if (counts.size() <= 0 && !hasOr) {
      return false;
    } else {
      return transformSelect(q.getSelect());
    }
  }

  /// <summary>Builds a "SELECT * FROM DummyTable" statement with the given condition as its
  /// WHERE clause.</summary>
  private DmlStatement wrapInTable(Expression dq) {
    SelectBlock s = new SelectBlock(null);
    ClauseList list = new ClauseList<>();
    list.add(new StarItem());
    s.setItems(list);
    s.setFrom(QuerySpec.forTable("DummyTable").build());
    // Assumes the expression is a condition; any other kind throws ClassCastException, which the
    // caller swallows.
    s.setWhere((Condition) dq);
    return new DmlStatement(s);
  }

  /// <summary> Increments the count of the column for a not-equal condition, or decrements it
  /// for an IS / IS NOT null condition.</summary>
  /// <param name="col">The full column path</param>
  /// <param name="decrement">whether to decrement instead of increment</param>
  private void adjustCount(String col, boolean decrement) {
    int count = 0;
    if (counts.containsKey(col)) {
      count = (int) counts.get(col);
    }
    counts.put(col, count + (decrement ? -1 : 1));
  }

  /// <summary> Used to determine if a positive and negative condition cancel each other out.</summary>
  /// <param name="col">The ref to the column</param>
  /// <param name="decrement">interpret as whether this is a negative statement</param>
  /// <returns>True if it cancels out false otherwise</returns>
  private boolean cancelsOut(String col, boolean decrement) {
    if (!counts.containsKey(col)) {
      return false;
    }
    // For example, a count of 1 plus a decrement of -1 gives 0, so the two conditions cancel.
    return ((int) counts.get(col) + (decrement ? -1 : 1)) == 0;
  }
}
