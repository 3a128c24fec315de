/*
 * Pushes parts of a SELECT down to a query builder and leaves the rest for local evaluation.
 * analyze clears pendingError, runs the inherited analysis and then rethrows any error that
 * checkCriteria recorded along the way. analyzeSource creates and runs the builder and copies its
 * clauses and variables; applyCriteria, checkCriteria and the canPush checks all read that shared
 * state, so it has to run before them. applyCriteria merges argument keys into the builder's Where
 * list and marks the result partial. The canPush checks refuse items the builder already holds.
 */
package VelviMex;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public abstract class AbstractPushdownSelect extends PushdownSelectBase {

    /**
     * Created anew by each analyzeSource call; checkCriteria looks up column definitions among its
     * columns.
     */
    protected BaseQueryBuilder builder;
    /**
     * Holds only the first unfilterable-column error found by checkCriteria; analyze resets it
     * before each analysis and throws it afterwards.
     */
    protected Exception                pendingError;

    public abstract BaseQueryBuilder createBuilder(final QueryContext2 context) throws ProtocolException;

    @Override
    public PushdownResult analyze(final SelectStatement statement) throws Exception {
        // Cleared first so that an error left over from an earlier statement is not thrown for
        // this one.
        pendingError = null;
        final PushdownResult result = super.analyze(statement);
        
        if (pendingError != null) {
            throw pendingError;
        }
        
        return result;
    }

    @Override
    protected PushdownResult analyzeSource(final JoinNode node) {
        try {
            final BuilderContext queryContext = new BuilderContext();
            queryContext.setConnection(connection);
            queryContext.setModel(query.getModel());
            queryContext.setOptions(options);
            
            builder = createBuilder(queryContext);
            builder.run();
            
            clauses = builder.getClauses();
            variables = builder.getVariables();
            
            return super.analyzeSource(node);
        } catch (Exception ex) {
            return new SimplePushdownResult(PushdownLevel.Partial);
        }
    }

    @Override
    protected Object resolveArgument(final ArgumentKey key, final QuerySpec spec, final String name) throws ProtocolException {
        // Keys the builder already bound as variables resolve to null, so the inherited resolution
        // is skipped for them.
        if (variables.containsKey(key)) {
            return null;
        }
        
        return super.resolveArgument(key, spec, name);
    }

    @Override
    protected void applyCriteria(final JoinNode node) {
        final Hashtable hashtable = getArguments();
        List list = null;
        // When the builder produced a Where list, that same list is edited in place; otherwise a
        // fresh list is started.
        if (clauses.get(ClauseKind.Where) instanceof List) {
            list = (List)clauses.get(ClauseKind.Where);
        } else {
            list = new ArrayList();
        }
        
        final boolean hasHashTable = hashtable != null && hashtable.size() > 0;
        
        if (hasHashTable) {
            final Enumeration keys = StringUtils.keysOf(hashtable);
            
            // Each ArgumentKey in the argument table either replaces an equal entry in the list
            // with its expression or is appended as its expression; entries of other types in the
            // table are ignored.
            while (keys.hasMoreElements()) {
                final Object elem = keys.nextElement();
                
                if (elem instanceof ArgumentKey) {
                    final ArgumentKey key           = (ArgumentKey)elem;
                    final Expression  expr     = key.getExpression();
                    final int         index    = list.indexOf(key);
                    
                    if (index != -1) {
                        list.set(index, expr);
                    } else {
                        list.add(expr);
                    }
                }
            }
        }
        
        // Second pass: keys whose expression is a parameter are replaced by that expression, and
        // every other entry is checked for columns that cannot be filtered server-side.
        int i = 0;
        for (int count = list.size(); i < count; ++i) {
            final Object paramMark = list.get(i);
            final Expression expr2;
            
            if (paramMark instanceof ArgumentKey && (expr2 = ((ArgumentKey)paramMark).getExpression()) instanceof ParameterExpression) {
                list.set(i, expr2);
            } else {
                checkCriteria(paramMark);
            }
        }
        
        // An empty list leaves both the clauses and the pushdown level untouched.
        if (list.size() > 0) {
            clauses.put(ClauseKind.Where, list);
            setLevel(PushdownLevel.Partial);
        }
    }

    /**
     * Recurses through both sides of AND and the operand of NOT; besides ArgumentKey, other node
     * kinds are not inspected. A key whose operand is a column reference that resolves to a
     * non-real column records an error, and only the first such error is kept.
     */
    protected void checkCriteria(final Object criteria) {
        if (criteria instanceof AndFilter) {
            checkCriteria((Object)((AndFilter)criteria).getLeft());
            checkCriteria((Object)((AndFilter)criteria).getRight());
        } else {
            if (criteria instanceof NotPredicate) {
                checkCriteria((Object)((NotPredicate)criteria).getOperand());
                
                return;
            }
            
            if (criteria instanceof ArgumentKey) {
                final ArgumentKey paramMark    = (ArgumentKey)criteria;
                ColumnRef  columnRef  = null;
                ColumnDefinition2    columnDef = null;
                
                // A failed column lookup is ignored and leaves columnDef null, so no error is
                // recorded for that key.
                try {
                    if (paramMark.getOperand() instanceof ColumnRef) {
                        columnRef   = (ColumnRef)paramMark.getOperand();
                        columnDef = Names.findColumn(columnRef.getTableName(), columnRef.getColumnName(), builder.getColumns());
                    }
                } catch (Exception ex) {}
                
                if (columnRef != null && columnDef != null && !BaseQueryBuilder.isRealColumn(columnDef) && pendingError == null) {
                    pendingError = ExceptionFactory.fromError(new ErrorDetails.ErrorMessageBuilder().message("The criteria specified cannot be filtered server-side. Simplify the statement or remove the pseudo- or mirror column [{0}] from the criteria.", new Object[] { columnDef.getName() }).code(393220).build());
                }
            }
        }
    }

    @Override
    protected boolean canPushCriteria(final Expression expression, final DialectCapabilities capabilities) {
        // Once the builder holds any Where clause, no further criteria are pushed.
        return !clauses.containsKey(ClauseKind.Where);
    }

    @Override
    protected boolean canPushOrderItem(final OrderItem item, final DialectCapabilities capabilities) {
        try {
            if (super.canPushOrderItem(item, capabilities)) {
                // Pushable only when the inherited check agrees and the item is not already in the
                // builder's ORDER BY list; any exception, such as a clause value that is not a
                // List, yields false.
                return !clauses.containsKey(ClauseKind.OrderBy) || !((List)clauses.get(ClauseKind.OrderBy)).contains(item);
            }
        } catch (Exception ex) {}
        
        return false;
    }

    @Override
    protected boolean canPushSelectItem(final SelectItem item, final DialectCapabilities capabilities) {
        try {
            if (super.canPushSelectItem(item, capabilities)) {
                // Same rule as for order items, checked against the select-list clause.
                return !clauses.containsKey(ClauseKind.SelectListItem) || !((List)clauses.get(ClauseKind.SelectListItem)).contains(item);
            }
        } catch (Exception ex) {}
        
        return false;
    }

}
