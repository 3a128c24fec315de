package VelviMex;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Decides which parts of a SELECT the source takes and which the engine evaluates on the rows
 * that come back. The parts kept for the engine are listed per clause in {@link #clauses}; the
 * criteria the source takes as arguments in {@link #getArguments()}. Subclasses say per item what
 * the source supports.
 */
public abstract class PushdownSelectBase {

    /** The statement analysed, as the model a query builder reads. */
    protected static class Statement {
        private final DmlStatement model;

        Statement(DmlStatement model) {
            this.model = model;
        }

        public DmlStatement getModel() {
            return model;
        }
    }

    protected DataConnection connection;
    protected Object options;
    protected Statement query;
    protected Object queryState;
    /** The parts kept for the engine, per clause. */
    protected Hashtable<ClauseKind, List<Object>> clauses = new Hashtable<ClauseKind, List<Object>>();
    protected Hashtable<Object, Object> variables = new Hashtable<Object, Object>();

    private Hashtable<Object, Object> arguments = new Hashtable<Object, Object>();
    private CompletionState level = PushdownLevel.Complete;
    private final List<Exception> errors = new ArrayList<Exception>();

    /** The connection the statements run on, and the options of the analysis. */
    public void setConnection(DataConnection connection, Object options) {
        this.connection = connection;
        this.options = options;
    }

    public PushdownResult analyze(final SelectStatement statement) throws Exception {
        // Every call resets all per-statement state, so one instance can analyse again.
        query = new Statement(new Query(statement));
        queryState = statement;
        clauses = new Hashtable<ClauseKind, List<Object>>();
        variables = new Hashtable<Object, Object>();
        arguments = new Hashtable<Object, Object>();
        level = PushdownLevel.Complete;
        errors.clear();
        // The cast requires overrides of checkSelect to return a PushdownResult.
        final PushdownResult result = (PushdownResult) checkSelect(statement);
        // The result holds the clauses map itself, not a copy.
        result.setRemaining(clauses);
        // Errors collected during the walk are thrown only after the whole statement was checked;
        // only the first is thrown.
        if (errors.size() > 0) {
            throw errors.get(0);
        }
        return result;
    }

    /** A join is left to the engine whole; a single-table SELECT goes to {@link #analyzeSource}. */
    protected Outcome checkSelect(final ExpressionNode node) {
        final PushdownResult result;
        if (node.hasJoins()) {
            for (JoinClause clause : node.getJoins()) {
                markUnsupported(clause, ClauseKind.Join);
            }
            // Coverage None for any join, whatever the rest of the statement holds.
            result = new PushdownResult(Coverage.None);
        } else {
            // Without joins, the node must be a JoinNode.
            result = analyzeSource((JoinNode) node);
        }
        result.setState(queryState);
        return result;
    }

    /** Checks the criteria, order, select items and limit of a single-table SELECT. */
    protected PushdownResult analyzeSource(final JoinNode node) {
        final DialectCapabilities capabilities = new DialectCapabilities(errors);
        // A failure while collecting arguments is kept for analyze to throw, and the other clauses
        // are still checked.
        try {
            collectArguments(node.getWhere(), node.getSpec(), true, capabilities);
        } catch (ProtocolException ex) {
            errors.add(ex);
        }
        // Must run between collectArguments and applyCriteria: it moves the inactive arguments
        // into Where, which applyCriteria then counts.
        reduceFilters(node);
        applyCriteria(node);
        for (OrderItem item : node.getOrderBy()) {
            if (!canPushOrderItem(item, capabilities)) {
                markUnsupported(item, ClauseKind.OrderBy);
            }
        }
        for (Expression2 item : node.getSelectList()) {
            if (item instanceof SelectItem && !canPushSelectItem((SelectItem) item, capabilities)) {
                markUnsupported(item, ClauseKind.SelectListItem);
            }
        }
        final Expression limit = node.getLimitClause();
        if (limit != null && !supportsLimit(limit)) {
            markUnsupported(limit, ClauseKind.Limit);
        }
        // level is the lowest set by any markUnsupported or setLevel, and Complete when none was.
        return new PushdownResult(level);
    }

    /**
     * Walks the AND tree of the criteria: a comparison the source can take and whose value is a
     * statement parameter is kept as an argument; one under NOT is kept inactive. Criteria the
     * source cannot take stay for the engine.
     */
    private void collectArguments(final Expression criteria, final QuerySpec spec, final boolean active, final DialectCapabilities capabilities) throws ProtocolException {
        // Only an AND node is split; OR and every other operator stay one criteria.
        if (criteria instanceof AndFilter && ((AndFilter) criteria).getOperator() == FilterOperator.And) {
            collectArguments(((AndFilter) criteria).getLeft(), spec, active, capabilities);
            collectArguments(((AndFilter) criteria).getRight(), spec, active, capabilities);
        } else if (criteria instanceof NotPredicate) {
            // Everything under a NOT is inactive, both sides of an AND below it included.
            collectArguments(((NotPredicate) criteria).getOperand(), spec, false, capabilities);
        } else if (criteria != null) {
            if (!canPushCriteria(criteria, capabilities)) {
                markUnsupported(criteria, ClauseKind.Where);
            } else if (criteria instanceof ArgumentKey) {
                final ArgumentKey key = (ArgumentKey) criteria;
                if (resolveArgument(key, spec, key.getColumnName()) != null) {
                    // Keyed by the criteria object; the marker is inactive when the criteria was
                    // reached through a NOT.
                    arguments.put(key, new Marker(active));
                }
            } else {
                markUnsupported(criteria, ClauseKind.Where);
            }
        }
    }

    /**
     * The statement parameter a comparison of a column of the source takes its value from, or
     * null: such a criteria is a source argument whose value is bound when the statement runs.
     */
    protected Object resolveArgument(final ArgumentKey key, final QuerySpec spec, final String name) throws ProtocolException {
        // Only a column compared with a parameter qualifies: WHERE Id = ? does, WHERE Id = 5 does
        // not.
        if (name == null || !(key.getOperand() instanceof ColumnRef) || !(key.getExpression() instanceof ParameterExpression)) {
            return null;
        }
        final String table = ((ColumnRef) key.getOperand()).getTableName();
        // A column qualified by another table is no argument. The table name or alias matches in
        // any case.
        if (table != null && spec != null && !StringUtils.equalsIgnoreCase(table, spec.getTableName()) && !StringUtils.equalsIgnoreCase(table, spec.getAlias())) {
            return null;
        }
        return key.getExpression();
    }

    /** Inactive arguments cannot be passed to the source: the engine evaluates them. */
    protected void reduceFilters(final ExpressionNode node) {
        for (Enumeration e = StringUtils.keysOf(arguments); e.hasMoreElements();) {
            final Object key = e.nextElement();
            if (!((Marker) arguments.get(key)).isActive()) {
                arguments.remove(key);
                // Kept under Where, so the pushdown becomes partial.
                markUnsupported(key, ClauseKind.Where);
            }
        }
    }

    /** Criteria kept for the engine make the pushdown partial. */
    protected void applyCriteria(final JoinNode node) {
        final List<Object> list = clauses.get(ClauseKind.Where);
        if (list != null && list.size() > 0) {
            setLevel(PushdownLevel.Partial);
        }
    }

    /** The criteria passed to the source as arguments, each with its {@link Marker}. */
    protected Hashtable getArguments() {
        return arguments;
    }

    /**
     * The same table as getArguments, under another name.
     */
    protected Hashtable getFilterParts() {
        return getArguments();
    }

    /** Lowers the level of the result; it is never raised again. */
    protected void setLevel(final CompletionState level) {
        // Only a smaller ordinal is taken, so the order of the calls does not change the outcome.
        if (level.ordinal() < this.level.ordinal()) {
            this.level = level;
        }
    }

    /** Keeps an item for the engine under its clause: the pushdown is then partial. */
    protected void markUnsupported(final Object item, final ClauseKind kind) {
        List<Object> list = clauses.get(kind);
        if (list == null) {
            list = new ArrayList<Object>();
            clauses.put(kind, list);
        }
        // An item marked twice is listed once.
        if (!list.contains(item)) {
            list.add(item);
        }
        // A join drops the level to None; any other clause drops it to Partial.
        setLevel(kind == ClauseKind.Join ? PushdownLevel.None : PushdownLevel.Partial);
    }

    protected boolean canPushCriteria(final Expression expression, final DialectCapabilities capabilities) {
        // By default every criteria is pushable; subclasses narrow this.
        return true;
    }

    protected boolean canPushOrderItem(final OrderItem item, final DialectCapabilities capabilities) {
        return isOrderSupported(item, capabilities);
    }

    /** The source sorts by plain columns only. */
    protected boolean isOrderSupported(final OrderItem item, final QueryVisitor visitor) {
        return item.getExpression() instanceof ColumnRef;
    }

    protected boolean canPushSelectItem(final SelectItem item, final DialectCapabilities capabilities) {
        return isExpressionSupported(item, capabilities);
    }

    /** The source returns plain columns (and all of them for *); the engine computes the rest. */
    protected boolean isExpressionSupported(final Expression2 expr, final QueryVisitor visitor) {
        return expr instanceof ColumnRef || expr instanceof DummyColumn;
    }

    /** By default the engine applies the LIMIT. */
    protected boolean supportsLimit(final Expression limit) {
        return false;
    }

    /** An UPDATE is pushed whole when its criteria is Id = value; otherwise the engine finds the rows. */
    protected Outcome checkUpdate(final UpdateQuery update) {
        final Condition condition = update.getCondition();
        // Id is matched ignoring case. Any other criteria, or a null one, gives None.
        if (condition instanceof ArgumentKey && StringUtils.equalsIgnoreCase(((ArgumentKey) condition).getColumnName(), "Id")
            && ((ArgumentKey) condition).getOperator() == Operator.EQUAL) {
            return new PushdownResult(Coverage.Complete);
        }
        return new PushdownResult(Coverage.None);
    }
}
