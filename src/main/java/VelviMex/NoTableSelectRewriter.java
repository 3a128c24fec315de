/*
 * Rewrites a SELECT whose list includes items that use no table, so that those items are computed
 * over a nested query. The original select is cloned into an inner subquery that keeps the
 * table-dependent items, and an outer select over it receives the table-less items. When no
 * table-dependent item is left, warnings are raised and the inner query selects the columns of the
 * first table source found instead. A null result means no rewrite applies.
 */
package VelviMex;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class NoTableSelectRewriter extends SelectRewriter {
    @Override
    protected ExpressionNode rewrite(QueryAnalyzer queryAnalyzer, RewriteContext rewriteContext) throws Exception {
        List noTableItems = queryAnalyzer.getItems(ClauseKind.NoTableSelectListItem);
        // No rewrite when the analyzer found no table-less items or when the select is a union.
        if (noTableItems == null || noTableItems.isEmpty()) {
            return null;
        }
        if (queryAnalyzer.getSelect() instanceof UnionNode) {
            return null;
        }
        ClauseList selectList = queryAnalyzer.getSelect().getSelectList();
        ClauseList<Expression2> innerItems = new ClauseList<>();
        // Works on a clone, so the analyzed select itself is not changed; the inner select list
        // starts empty and is filled below.
        SelectNode innerSelect = new SubqueryWrapper((SelectNode) queryAnalyzer.getSelect().clone(), true, SubqueryWrapper.Mode.Full);
        innerSelect.setSelectList(innerItems);
        SelectNode outerSelect = wrapSelect(innerSelect, createAlias("NESTED_QUERY_mq1234567890"), null);
        ClauseList<Expression2> outerItems = outerSelect.getSelectList();
        Iterator it = selectList.iterator();
        while (it.hasNext()) {
            Expression2 expression2 = (Expression2) it.next();
            // Items are split in select-list order. Table-less items go to the outer list as they
            // are, the rest are cloned into the inner list, and repeats are kept.
            if (noTableItems.contains(expression2)) {
                outerItems.add(expression2);
            } else {
                innerItems.add((Expression2) expression2.clone());
            }
        }
        // Only table-less items are selected: the inner query takes the source table's columns instead
        if (innerItems.isEmpty()) {
            WarningSink warningSink = WarningUtil.getWarningSink(rewriteContext);
            warningSink.addWarning(WarningCode.NO_TABLE_SELECT_ITEMS, WarningLevel.WARNING);
            // The outer list is rebuilt here from the table-less items only.
            outerItems.clear();
            QuerySpec sourceTable = findSourceTable(innerSelect.getFrom());
            if (sourceTable != null) {
                ClauseList<Expression2> columns = TableResolver.getColumns(queryAnalyzer.getContext(), sourceTable);
                innerItems.addAll(columns);
                // The column-list message is built only when the sink is not a NoOpWarningSink and
                // some columns were found. Each column is serialized between the prefix and suffix
                // texts.
                if (!(warningSink instanceof NoOpWarningSink) && columns != null && !columns.isEmpty()) {
                    Serializer2 serializer = Serializer2.getInstance();
                    StringBuilder sb = new StringBuilder(WarningCode.SOURCE_COLUMNS_ADDED.getMessage());
                    Iterator<Expression2> it2 = columns.iterator();
                    while (it2.hasNext()) {
                        sb.append(WarningCode.COLUMN_LIST_PREFIX.getMessage()).append(serializer.serialize(it2.next()));
                        sb.append(WarningCode.COLUMN_LIST_SUFFIX.getMessage());
                    }
                    warningSink.addWarning(WarningCode.SOURCE_COLUMNS_ADDED.format(sb.toString()), WarningLevel.WARNING);
                }
            }
            // Adds each Expression2 table-less item once, in the analyzer's order; duplicates are
            // detected through the items' equals and hashCode.
            HashSet hashSet = new HashSet();
            for (Object obj : noTableItems) {
                if ((obj instanceof Expression2) && !hashSet.contains(obj)) {
                    outerItems.add((Expression2) obj);
                    hashSet.add(obj);
                }
            }
        }
        return new SubqueryWrapper(outerSelect, false, SubqueryWrapper.Mode.None);
    }

    public NoTableSelectRewriter(QueryAnalyzer queryAnalyzer) {
        super(queryAnalyzer);
    }

    private static QuerySpec findSourceTable(QuerySpec querySpec) {
        // Depth-first search for the first plain table. Function and VALUES sources never qualify,
        // a subquery that is not nested counts as a whole, and a nested subquery is searched
        // through its own sources.
        if (querySpec == null || querySpec.isFunctionSource() || querySpec.isValuesSource()) {
            return null;
        }
        if (querySpec.isTable()) {
            return querySpec;
        }
        if (querySpec.isSubquery()) {
            if (!querySpec.isNested()) {
                return querySpec;
            }
            QuerySpec findSourceTableInList = findSourceTableInList(querySpec.getSubquery().getSources());
            if (findSourceTableInList != null) {
                return findSourceTableInList;
            }
        }
        // A join is searched through its joined sources in order; this check is also reached by a
        // nested subquery whose own sources gave nothing.
        if (querySpec.isJoin()) {
            return findSourceTableInList(querySpec.getJoinedSources());
        }
        return null;
    }

    private static QuerySpec findSourceTableInList(ClauseList<QuerySpec> itemList) {
        if (itemList == null) {
            return null;
        }
        Iterator it = itemList.iterator();
        while (it.hasNext()) {
            QuerySpec findSourceTable = findSourceTable((QuerySpec) it.next());
            if (findSourceTable != null) {
                return findSourceTable;
            }
        }

        return null;
    }
}
