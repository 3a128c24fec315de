/*
 * Rewrites a query whose only projection is MIN or MAX of one column into an outer aggregate over
 * an inner query. The inner query orders by that column, ascending for MIN and descending for MAX,
 * and keeps one row. rewriteQuery returns null when the select has grouping, joins, a limit, a
 * subquery, join, union or function source, or a projection failing isMinMaxCandidate, which fills
 * the candidates list. planSelect drops plans with Empty coverage and runs Partial coverage
 * through a PartialEvaluator before handing over to the base planner.
 */
package VelviMex;

import java.util.ArrayList;
import java.util.List;

class MinMaxOrderRewriter extends QueryRewriter {
    private static String MIN_NAME = "MIN";
    private static String MAX_NAME = "MAX";

    private List<FunctionCall> candidates = new ArrayList<FunctionCall>();

    public MinMaxOrderRewriter(PlanContext aceCtx, SelectivityEstimator selectivity) {
        super(aceCtx, selectivity);
    }

    private boolean isMinMaxCandidate(Expression2 expr) throws Exception {
        FunctionInfo funVis = resolveFunction(expr);

        if (funVis == null)
            return false;

        if (TextUtil.equal(funVis.getName(), MIN_NAME)
                || TextUtil.equal(funVis.getName(), MAX_NAME)) {

            ClauseList<Expression2> args = ((FunctionCall) expr).getArguments();

            if (args != null
                    && args.size() == 1
                    && args.get(0) instanceof ColumnRef){
                // An excluded function still returns true but is not collected; with nothing
                // collected, outerCol stays null and the rewrite gives up.
                if (!isExcluded(funVis))
                    candidates.add((FunctionCall) expr);

                return true;
            }
        }

        return false;
    }

    @Override
    protected JoinNode rewriteQuery(PlanContext aceCtx) throws Exception {
        SelectBlock qtb = aceCtx.getConnection().getStatement().getSelect();

        if (!(qtb instanceof SelectNode))
            return null;

        if (qtb.getGroupBy() != null
            && qtb.getGroupBy().size() > 0) {
            return null;
        }

        if (qtb.getJoins() != null
            && qtb.getJoins().size() > 0) {
            return null;
        }

        SelectNode selTb = (SelectNode) qtb;
        if (selTb.getLimit() != null)
            return null;

        ClauseList<Expression2> projs = selTb.getSelectList();

        if (projs == null || projs.size() != 1)
            return null;

        QuerySpec qts = qtb.getSpec();

        if (qts.isSubquery()
                || qts.isJoin()
                || qts.isUnion()
                || qts.isFunctionSource()) {
            return null;
        }

        for (Expression2 proj : qtb.getSelectList()) {
            if (!isMinMaxCandidate(proj)) {
                return null;
            }
        }

        ColumnRef outerCol = null;
        FunctionCall outerFun = null;
        NodeList<NamedExpression> qTb = null;

        for (FunctionCall f : candidates) {
            ClauseList<Expression2> args = f.getArguments();

            if (args == null || args.size() > 1)
                return null;
            
            Expression2 arg = args.get(0);
            if (!(arg instanceof ColumnRef))
                return null;

            ColumnRef col = (ColumnRef) arg;
            if (outerCol == null) {
                outerCol = col;
                outerFun = f;
            } else {
                // Every collected call must name the same column and the same function as the
                // first, otherwise there is no rewrite.
                if (!TextUtil.equal(outerCol.getName(), col.getName())
                    || !TextUtil.equal(outerFun.getName(), f.getName())) {
                    return null;
                }
            }

            // The inner column carries the function's alias so the outer aggregate can refer to it
            // by that name.
            ColumnRef innerCol = new ColumnRef((QuerySpec) qts.clone(), col.getName(), f.getAlias());
            if (qTb == null) {
                qTb = new NodeList<NamedExpression>();
            }

            qTb.add(innerCol);
        }

        if (outerCol == null)
            return null;

        boolean isMin = TextUtil.equal(outerFun.getName(), MIN_NAME);

        // E.g. SELECT MAX(p) AS m FROM t becomes an outer MAX(m) over a copy of the select that
        // lists p AS m, orders by p descending and has limit 1.
        SelectNode innerQtb = (SelectNode) qtb.clone();
        innerQtb.setSelectList(qTb);

        ColumnRef qOb = new ColumnRef((QuerySpec) qts.clone(), outerCol.getName());
        OrderItem orderBy = new OrderItem(qOb, isMin ? SortDirection.Asc : SortDirection.Desc, true, false);
        NodeList<OrderItem> setOb = new NodeList<OrderItem>();
        setOb.add(orderBy);
        innerQtb.setOrderBy(setOb);
        innerQtb.setLimit(new Literal(LiteralType.NUMBER, "1"));

        NodeList<NamedExpression> outerPs = new NodeList<NamedExpression>();
        for (NamedExpression mx : qTb) {
            NodeList<SqlExpression> oargs = new NodeList<SqlExpression>();
            oargs.add(new ColumnRef(mx.getAlias()));

            FunctionCall outerFunc = new FunctionCall(isMin ? MIN_NAME : MAX_NAME, oargs);
            outerPs.add(outerFunc);
        }

        // The inner query becomes the outer select's source under the original source alias.
        QuerySpec outerTs = QuerySpec.createQuery(innerQtb)
                .withAlias(qts.getAlias())
                .build();

        SelectNode outerQtb = new SelectNode(qtb.getContext());
        outerQtb.setSource(outerTs);
        outerQtb.setSelectList(outerPs);

        return outerQtb;
    }

    @Override
    protected PushdownResult planSelect(CandidatePlan cge, PlanContext aceCtx, boolean isInnerWord) throws Exception {
        ConnectionContext conn = aceCtx.getConnection();

        PushdownResult sat = cge.checkSatisfaction(aceCtx);
        PlanTrace trace;
        // Any coverage other than Empty or Partial falls straight through to the base planner.
        switch (sat.getCoverage()) {
            default:
                break;
            case Empty:
                return null;
            case Partial:
                trace = aceCtx.getTrace();
                PartialEvaluator oo = new PartialEvaluator(conn.getStatement(),
                        cge.getTables(),
                        cge.getFilters(), trace);
                oo.apply(sat, false);
                trace.record(sat, oo.getResult());
                // Partial coverage is recorded in the trace before the feasibility check, so an
                // infeasible plan still leaves a trace entry.
                if (!oo.isFeasible(false))
                    return null;
        }

        return super.planSelect(cge, aceCtx, isInnerWord);
    }
}
