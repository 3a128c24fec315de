/*
 * Rewrites a query tree so that outer joins on required table paths become inner joins. rewrite
 * walks the spec recursively and rebuilds each level through the copy builder. It descends into
 * nested specs with their alias appended to the current alias path, and into join targets with the
 * path unchanged. A LEFT, RIGHT or FULL join becomes INNER when the key built from the path plus
 * the joining spec's table name is in the required set. That set comes from the JoinPathSet and is
 * empty when none is given.
 */
package VelviMex;

import java.util.ArrayList;
import java.util.HashSet;

class OuterJoinPruner extends QueryTransformer
{
    private final HashSet<String> requiredTables;
    
    public OuterJoinPruner(final JoinPathSet paths) {
        this.requiredTables = ((paths == null) ? new HashSet<String>() : paths.getPaths());
    }
    
    public OuterJoinPruner() {
        this(null);
    }
    
    @Override
    protected QuerySpec transform(final QuerySpec spec) throws Exception {
        return this.rewrite(spec, new ArrayList<String>());
    }
    
    private QuerySpec rewrite(final QuerySpec spec, final ArrayList<String> path) throws Exception {
        if (spec == null) {
            return null;
        }
        QuerySpec nested = spec.getNested();
        if (spec.isNested()) {
            // Each nested branch gets its own copy of the path, so siblings never see each other's
            // aliases.
            final ArrayList<String> nestedPath = this.copyList(path);
            this.addIfAbsent(nestedPath, spec.getAlias());
            nested = this.rewrite(nested, nestedPath);
        }
        JoinClause join = spec.getJoin();
        if (join != null) {
            final QuerySpec joined = this.rewrite(join.getTable(), path);
            JoinType type = join.getType();
            // Only the join type changes; the join's condition, columns and options are carried
            // over.
            if (this.isPrunable(spec, path, type)) {
                type = JoinType.INNER;
            }
            join = new JoinClause(type, joined, join.getCondition(), join.getColumns(), join.getOptions());
        }
        return QuerySpec.copyOf(spec).withNested(nested).withJoin(join).build();
    }
    
    private boolean isPrunable(final QuerySpec spec, final ArrayList<String> path, final JoinType type) {
        if (!type.equals(JoinType.LEFT) && !type.equals(JoinType.RIGHT) && !type.equals(JoinType.FULL)) {
            return false;
        }
        final String key = JoinPathSet.toKey(this.collectAliases(path, spec));
        // An empty key never matches.
        return !TextUtil.isEmpty(key) && this.requiredTables.contains(key);
    }
    
    private String[] collectAliases(final ArrayList<String> path, final QuerySpec spec) {
        final ArrayList<String> aliases = this.copyList(path);
        this.addIfAbsent(aliases, this.findTableName(spec));
        return (String[]) aliases.toArray(new String[aliases.size()]);
    }
    
    /**
     * Uses the spec's own alias if it has one, otherwise the first alias found down the chain of
     * nested specs; null or an empty alias is returned when none has one.
     */
    private String findTableName(final QuerySpec spec) {
        if (spec == null) {
            return null;
        }
        if (!TextUtil.isEmpty(spec.getAlias())) {
            return spec.getAlias();
        }
        return spec.isNested() ? this.findTableName(spec.getNested()) : spec.getAlias();
    }
    
    private ArrayList<String> copyList(final ArrayList<String> source) {
        final ArrayList<String> copy = new ArrayList<String>();
        if (source != null) {
            for (int i = 0; i < source.size(); ++i) {
                copy.add(source.get(i));
            }
        }
        return copy;
    }
    
    /**
     * Skips empty names and a name equal only to the last entry, so [a] plus a stays [a] while [a,
     * b] plus a becomes [a, b, a].
     */
    private void addIfAbsent(final ArrayList<String> list, final String name) {
        if (TextUtil.isEmpty(name)) {
            return;
        }
        if (list.size() > 0 && TextUtil.namesEqual(list.get(list.size() - 1), name)) {
            return;
        }
        list.add(name);
    }
}
