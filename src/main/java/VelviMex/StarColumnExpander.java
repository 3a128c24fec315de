package VelviMex;

import java.util.List;

/**
 * Qualifies unqualified column references with the alias of the table that supplies them and
 * expands an unqualified star into one star per source table.
 */
final class StarColumnExpander extends BaseRewriter {
    public StarColumnExpander(BaseRewriter engine, List<Exception> exceptions) {
        super(engine, exceptions);
    }

    /**
     * A nested query is wrapped in a throwaway select block whose source is the nested block, so
     * the same expansion runs on the inner query. Non-nested specs come back unchanged.
     */
    private QuerySpec expandNestedSelect(QuerySpec qs, ExecutionContext2 context) throws Exception {
        if (!qs.isNested()) {
            return qs;
        }

        SelectBlock nested = new SelectBlock(null);
        nested.setItems(new ClauseList<SelectItem>());
        nested.setSource(qs.getBlock());
        expandStarColumns(nested, context, ResultSink.forBlock(nested));

        QuerySpec rewritten = nested.toQuerySpec();
        // The spec is rebuilt only when the inner block came back as a new object; reference
        // equality is the change test.
        if (rewritten != qs.getBlock()) {
            // Source query is modified.
            qs = QuerySpec.create(null, null, qs.getSchema()).withAlias(qs.getAlias()).
                    withJoin(qs.getJoin()).withBlock(rewritten).
                    withJoinNode(null).withHint(null).
                    withLimit(null).withOffset(null).build();
        } // @end if ()

        return qs;
    }

    @Override
    public void expandStarColumns(QueryBlock node, ExecutionContext2 context, ResultSink builder) throws Exception {
        // Only join nodes are rewritten; any other block is left as it is.
        if (!(node instanceof JoinNode)) {
            return;
        }

        // Composite nodes carry no select list of their own, so both sides are expanded and
        // nothing else is done here.
        if (node instanceof CompositeNode) {
            expandStarColumns(((CompositeNode) node).getLeft(), context, builder);
            expandStarColumns(((CompositeNode) node).getRight(), context, builder);
            return;
        }

        if (ExpressionRewriter2.shouldSkip(node, builder)) {
            return;
        } // @end if ()


        // Columns are collected before the candidate tables are gathered.
        new ColumnCollector(this, errors, context, builder).collect(node);

        ClauseList<QuerySpec> list = QueryUtils.collectColumns(node, ExpressionRewriter2.rules);
        // With no candidate tables there is nothing to qualify against, so the select list stays
        // untouched.
        if (list.size() == 0) {
            return;
        } // @end if ()


        SelectBlock select = (SelectBlock) node;
        ClauseList<SelectItem> altered = select.getItems();
        // Holds the aliased select items, so group-by, having and order-by can tell aliases apart
        // from real columns.
        ClauseList<SelectItem> before = new ClauseList<>();
        ColumnResolver resolver = new ColumnResolver();

        resolver.setClause(ClauseType.COLUMNS);
        resolver.setContext(context);
        resolver.setCandidates(list);

        // Expand dummy columns (*) into one dummy column per table.
        // Otherwise qualify the select item.
        for (int i = 0, count = select.getItems().size(); i < count; ++i) {
            SelectItem expr = altered.get(i);

            if (expr.hasAlias()) {
                before.add(expr);
            } // @end if ()

            if (expr.getTable() != null) {
                continue; // A qualified select item is kept as it is.
            } // @end if ()

            // Expand the dummy column (*).
            if (expr instanceof DummyColumn) {
                for (int ic = 0; ic < list.size(); ++ic) {
                    QuerySpec table = QuerySpec.aliased(list.get(ic).getAlias()).build();
                    SelectItem derived = new DummyColumn(table);
                    // Inserting at i + ic keeps the new stars in candidate order in front of the
                    // original star, which slides right each time.
                    altered.add(i + ic, derived);
                }
                int skip = list.size();
                // After skip insertions the original star sits at i + skip. With 3 tables at i =
                // 2, the stars fill 2..4 and the old star at 5 is removed.
                altered.remove(i + skip);
                count = count - 1;
                i = i + skip - 1; // The loop increment moves past the inserted columns.
                // The net growth is skip - 1. With 3 tables and count 6, count becomes 8.
                count = count + skip;
            } else {
                // Qualify other select items.
                expr = (SelectItem) ExpressionRewriter2.rewrite(expr, null, resolver);
                // The item is replaced only when the rewrite returned a different object.
                if (expr != altered.get(i)) {
                    altered.set(i, expr);
                } // @end if ()
            } // @end if ()
        } // @end for ()

        // Set only after the select list is done, so the COLUMNS pass never skips a column for
        // matching an alias.
        resolver.setSelectItems(before);
        select.setItems(altered);
        QuerySpec block = select.toQuerySpec();

        // When it is a nested select, rewrite the nested query.
        if (block.isNested()) {
            block = expandNestedSelect(block, context);
        } // @end if ()

        QuerySpec rt = block;
        QuerySpec table;

        // Rewrite the join sources and their conditions.
        for (TableReference item = rt.getJoin(); item != null; item = table.getJoin()) {
            // Each join item has its own view.
            table = item.getSubquery();

            if (table.isNested()) {
                table = expandNestedSelect(table, context);
            } // @end if ()

            Expression2 ex2 = (Expression2) ExpressionRewriter2.rewrite(item.getCondition(), null, resolver); // Rewrite on clause.
            // The join is rebuilt only when its condition or its subquery changed.
            if ((ex2 != item.getCondition()) || (table != item.getSubquery())) {
                rt = ExpressionRewriter2.replaceJoin(rt, item, new TableReference(item.getJoinType(), table, ex2, item.getAlias(), item.isOuter()));
            } // @end if ()
        } // @end for ()

        if (rt != select.toQuerySpec()) {
            // The source block is modified.
            select.setSource(rt);
        } // @end if ()

        // Rewrite expression within criteria.
        if (select.getCriteria() != null) {
            resolver.setClause(ClauseType.CRITERIA);
            select.setCriteria((Expression2) ExpressionRewriter2.rewrite(select.getCriteria(), null, resolver));
        } // @end if ()

        // Group by.
        ClauseList<Expression2> groups = select.getGroupBy();
        if ((groups != null) && (groups.size() > 0)) {
            resolver.setClause(ClauseType.GROUPBY);
            for (int i = 0; i < groups.size(); ++i) {
                Expression expr = groups.get(i);
                Expression rewritten = ExpressionRewriter2.rewrite(expr, null, resolver);
                if (expr != rewritten) {
                    groups.set(i, (Expression2) rewritten);
                } // @end if ()
            } // @end for ()

            select.setGroupBy(groups, select.getGroupByMode());
        } // @end if ()

        // Having.
        if (select.getHaving() != null) {
            resolver.setClause(ClauseType.HAVING);
            select.setHaving((Expression2) ExpressionRewriter2.rewrite(select.getHaving(), null, resolver));
        } // @end if ()

        // Order-by.
        ClauseList<OrderItem> orders = select.getOrderBy();
        if ((orders != null) && (orders.size() > 0)) {
            resolver.setClause(ClauseType.ORDERBY);
            for (int ic = 0; ic < orders.size(); ++ic) {
                OrderItem order = orders.get(ic);
                Expression expr = order.getExpression();
                Expression rewritten = ExpressionRewriter2.rewrite(expr, null, resolver);
                if (expr != rewritten) {
                    orders.set(ic, new OrderItem(rewritten, order.getSortOrder(), order.getNullOrder(), order.getCollation()));
                } // @end if ()
            } // @end for ()

            select.setOrderBy(orders);
        } // @end if ()

        // An invalid select returns without raising any resolver error.
        if (!select.isValid()) {
            return;
        } // @end if ()

        // Only the first resolution error is kept and thrown, after every clause has been
        // rewritten.
        if (resolver.getError() != null) {
            throw resolver.getError();
        }
    }

    /**
     * Matcher and replacer used by ExpressionRewriter2. The clause field decides whether
     * select-list aliases shield a column from qualification.
     */
    class ColumnResolver implements NodeMatcher {
        private ClauseList<QuerySpec> candidates;
        private ClauseList<SelectItem> selectItems;
        private ExecutionContext2 context;
        private ClauseType clause = ClauseType.COLUMNS;
        private Exception error = null;

        public void setClause(ClauseType type) {
            clause = type;
        }

        public void setContext(ExecutionContext2 context) {
            this.context = context;
        }

        public void setCandidates(ClauseList<QuerySpec> list) {
            candidates = list;
        }

        public void setSelectItems(ClauseList<SelectItem> list) {
            selectItems = list;
        }

        @Override
        public boolean matches(Expression expr, Expression parent) {
            // Skip the dummy column (*) when it has a parent.
            if (expr instanceof DummyColumn && parent != null) {
                return false;
            } // @end if ()

            // Only column references are qualified.
            if (!(expr instanceof ColumnReference)) {
                return false;
            } // @end if ()

            // If column is already qualified, skip further rewrite.
            ColumnReference column = (ColumnReference) expr;
            if (column.getTable() != null) {
                return false;
            } // @end if ()

            switch (clause) {
                case COLUMNS:
                case CRITERIA: {
                    break; // Columns of the select list and criteria are always qualified.
                } // @end case ()

                // In group-by, having and order-by, a name equal to a select alias refers to that
                // alias and stays unqualified.
                default: {
                    if ((selectItems == null) || (selectItems.size() == 0)) {
                        break; // No aliased select item.
                    } // @end if ()

                    // Skip columns that match an alias of the select list.
                    for (SelectItem ex : selectItems) {
                        if (StringUtil.isSameName(ex.getAlias(), column.getName())) {
                            return false;
                        } // @end if ()
                    } // @end for ()

                    break;
                } // @end case ()
            }

            return true;
        }

        @Override
        public Expression replace(Expression expr, Expression parent) {
            ColumnReference column = (ColumnReference) expr;
            ClauseList<QuerySpec> identical = new ClauseList<>();
            // Every candidate is probed, so duplicates can be detected; a null candidate list
            // means no match.
            for (int ic = 0; (candidates != null) && (ic < candidates.size()); ++ic) {
                QuerySpec resolved = findMatchingColumn(candidates.get(ic), column, context);
                if (resolved != null) {
                    identical.add(resolved);
                } // @end if ()
            } // @end for ()

            // Ambiguous column detected.
            if (identical.size() > 1) {
                // Both error kinds carry the same exception code property. The first error wins,
                // and later ambiguous columns do not overwrite it.
                if (error == null) {
                    error = ErrorFactory.create(new ErrorMessage.Builder().withCode(0).
                            withCategory(ErrorCategory.SQL).withMessage("Column '{0}' is ambiguous.", new Object[]{column.getName()}).withProperty("exception.code", "Column Ambiguous Exception").build());
                } // @end if ()
            } else if ((identical.size() == 0) && (error == null)) {
                error = ErrorFactory.create(new ErrorMessage.Builder().withCode(0).
                        withCategory(ErrorCategory.SQL).withMessage("Unknown column '{0}'.", new Object[]{column.getName()}).withProperty("exception.code", "Column Ambiguous Exception").build());
            } // @end if ()

            // Once any error is recorded, all later columns stay unchanged instead of being
            // resolved.
            if (error != null) {
                return expr;
            } // @end if ()

            // Rewrite the column reference with its view alias
            return qualifyColumn(column, identical.get(0));
        }

        // Evaluate whether it should replace unqualified column with table alias or real table name.
        private QuerySpec findMatchingColumn(QuerySpec query, ColumnReference column, ExecutionContext2 context) {
            QuerySpec match = null;

            // A view that selects a star matches any column name.
            if (query.isView()) {
                for (SelectItem ci : query.getSelectNode().getItems()) {
                    if (ci instanceof DummyColumn) {
                        return query;
                    } // @end if ()

                    if (StringUtil.isSameName(ci.getAlias(), column.getName())) {
                        return query;
                    } // @end if ()
                } // @end for ()
            } else if (query.isNested()) {
                SelectBlock proxy = new SelectBlock(null);
                proxy.setItems(new ClauseList<SelectItem>());
                proxy.setSource(query.getBlock());
                ClauseList<QuerySpec> list;
                try {
                    list = QueryUtils.collectColumns(proxy, ExpressionRewriter2.rules);
                } catch (Exception error) {
                    // Checked exceptions are wrapped because the matcher interface does not
                    // declare them.
                    throw new RuntimeException(error);
                } // @end catch ()
                for (QuerySpec item : list) {
                    if (null != findMatchingColumn(item, column, context)) {
                        return query;
                    } // @end if ()
                } // @end for ()
            } else if (query.isJoin() && QueryUtils.isJoinSource(query)) {
                ClauseList<? extends Expression> args;
                try {
                    args = query.getSource().getItems();
                } catch (Exception error) {
                    throw new RuntimeException(error);
                } // @end catch ()
                for (Expression item : args) {
                    if ((item instanceof ColumnReference) && StringUtil.isSameName(((ColumnReference) item).getName(), column.getName())) {
                        return query;
                    } // @end if ()
                } // @end for ()
            } else if (query.isTableRef() && (context != null)) {
                ColumnDefinition2[] cf;
                try {
                    cf = context.fetchFieldArrays(query.getCatalog(), query.getSchema(), query.getTableName());
                } catch (Exception error) {
                    throw new RuntimeException(error);
                } // @end catch ()
                for (ColumnDefinition2 item : cf) {
                    if (StringUtil.isSameName(item.getName(), column.getName())) {
                        return query; // column found.
                    } // @end if ()
                } // @end for ()
            } // @end if ()

            // Always null here; every match returns early.
            return match;
        }

        private ColumnReference qualifyColumn(ColumnReference column, QuerySpec table) {
            // Only the alias of the matched table is kept in the new reference.
            table = QuerySpec.aliased(table.getAlias()).build();

            if (column.hasAlias()) {
                return new ColumnReference(table, column.getName(), column.getAlias());
            } // @end if ()

            return new ColumnReference(table, column.getName());
        }

        public Exception getError() {
            return error;
        }
    }
}
