/*
 * Builds the select list for a query block by fetching the columns of its spec's schema, table and
 * alias from the connection and keeping only the selectable ones.
 */
package VelviMex;

public class SelectableEntryLister implements ClauseSource {
    public SelectableEntryLister() {
    }

    @Override
    public ClauseList<Expression2> resolve(QueryExecutionContext connectContext,
                                           ApiClient connection,
                                           QueryBlock block) throws Exception
    {
        ClauseList<Expression2> results = new ClauseList<Expression2>();
        QuerySpec qt = block.getSpec();
        Expression2 i;

        ColumnDefinition2[] fields = connection.fetchFieldArrays(qt.getSchema(), qt.getTable(), qt.getAlias());

        for(ColumnDefinition2 field : fields) {
            String name = field.getName();

                if(field.isSelectable()) {
                    // Each kept column becomes a ColumnRef with its name passed twice; an empty
                    // field array gives an empty list.
                    i = new ColumnRef(name, name);
                    results.add(i);
                }
        }

        return results;
    }
}
