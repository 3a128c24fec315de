/*
 * Retargets column references from one table alias to another. matches accepts a column reference
 * whose table alias equals origin's alias, compared by StringUtil.isSameName. replace swaps such a
 * column for one bound to reference. Every other expression, including unqualified columns, passes
 * through unchanged.
 */
package VelviMex;

class AliasColumnReplacer implements NodeMatcher {
    QuerySpec origin;
    QuerySpec reference;

    public AliasColumnReplacer(QuerySpec origin, QuerySpec reference) {
        this.origin = origin;
        this.reference = reference;
    }

    @Override
    public boolean matches(Expression expr, Expression parent) {
        if (expr instanceof ColumnReference) {
            ColumnReference column = (ColumnReference) expr;
            return (column.getTable() != null) && StringUtil.isSameName(column.getTable().getAlias(), origin.getAlias());
        } else {
            return false;
        } // @end if ()
    }

    @Override
    public Expression replace(Expression expr, Expression parent) {
        if (expr instanceof ColumnReference) {
            ColumnReference column = (ColumnReference) expr;
            // The match test is repeated so replace leaves any other node as it is. The copy keeps
            // the name, alias, quoting and outer flag.
            if ((column.getTable() != null) && StringUtil.isSameName(column.getTable().getAlias(), origin.getAlias())) {
                return new ColumnReference(reference, column.getName(), column.getAlias(), column.isQuoted(), column.hasAlias(), column.isOuter());
            } // @end if ()
        } // @end if ()

        return expr;
    }
}
