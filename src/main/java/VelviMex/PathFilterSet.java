/*
 * Collects the column definitions, keyed by Criterion, that a dotted table path refers to, and
 * ranks such sets against each other. Every entry sits in entries. It is also in mirrors when its
 * other:mirror property is true, and in leafEntries when the column is a leaf. fromMap builds a
 * set, merge unions several, and the comparator orders candidates so the preferred set sorts
 * first.
 */
package VelviMex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;

public class PathFilterSet {

    /**
     * Removing the key from all three maps keeps mirrors and leafEntries subsets of entries.
     */
    protected void removeEntry(ArgumentKey argumentKey) {
        entries.remove(argumentKey);
        mirrors.remove(argumentKey);
        leafEntries.remove(argumentKey);
    }

    public void remove(Criterion criterion) {
        removeEntry(criterion);
    }

    private PathFilterSet(boolean mirrorSet, int pathLength, String name) {
        this.mirrored = mirrorSet;
        this.depth = pathLength;
        this.name = name;
    }

    private void putEntry(Criterion key, ColumnDefinition2 cd) throws ProtocolException {
        entries.put(key, cd);
        if (cd.isLeaf()) {
            leafEntries.put(key, cd);
        }
        if (StringUtils.toBoolean(cd.getProperty("other:mirror"), false)) {
            mirrors.put(key, cd);
        }
    }

    /**
     * A table name with no dot uses all known columns except those flagged as path filters, and
     * only when useAllKnown is set. Otherwise every path part except the last must match at least
     * one column's name, or null is returned. A dotted name with null metadata also returns
     * null.
     */
    public static PathFilterSet fromMap(boolean isMirror, int depth, String table, String name, HashMap<Criterion,ColumnDefinition2> metaData, boolean useAllKnown) throws ProtocolException {
        PathFilterSet filterSet = new PathFilterSet(isMirror, depth, name);

        String[] pathParts = StringUtils.split(table, true, ".", true);
        // With no dot, the set is empty unless metadata exists and useAllKnown is set, and it is
        // never null in this branch.
        if (pathParts.length <= 1) {
            if (metaData != null && useAllKnown) {
                Enumeration<Criterion> it = StringUtils.keys(metaData);
                while (it.hasMoreElements()) {
                    Criterion key = it.nextElement();
                    ColumnDefinition2 col = metaData.get(key);
                    if (!StringUtils.toBoolean(col.getProperty("other:isPathFilter"), false)) {
                        filterSet.putEntry(key, col);
                    }
                }
            }
        } else if (metaData != null) {
            // The last path part is not checked. For a.b.c, a and b must each name a column, and
            // every column with that name is added.
            for (int i = 0; i < pathParts.length - 1; i++) {
                Enumeration it = StringUtils.keys(metaData);
                String rq = pathParts[i];

                boolean matched = false;
                while (it.hasMoreElements()) {

                    Criterion om = (Criterion) it.nextElement();
                    ColumnDefinition2 col = metaData.get(om);

                    if (StringUtils.isEqual(col.getName(), rq)) {
                        filterSet.putEntry(om, col);
                        matched = true;
                    }
                }

                // One unmatched part discards the whole set.
                if (!matched) {
                    return null;
                }

            }
        } else {
            return null;
        }

        return filterSet;
    }

    /**
     * depth and mirrored are not final because merge updates them.
     */
    private int depth;
    private boolean mirrored;
    private final String name;

    private final HashMap<Criterion, ColumnDefinition2> entries = new HashMap<Criterion, ColumnDefinition2>();
    private final HashMap<Criterion, ColumnDefinition2> mirrors = new HashMap<Criterion, ColumnDefinition2>();
    private final HashMap<Criterion, ColumnDefinition2> leafEntries = new HashMap<Criterion, ColumnDefinition2>();

    public static PathFilterSet merge(ArrayList<PathFilterSet> sets) {

        // The list must hold at least one set; the first one supplies the name and the starting
        // values.
        PathFilterSet first = sets.get(0);

        PathFilterSet merged = new PathFilterSet(first.mirrored, first.depth, first.name);

        // combine all entry sets
        for (PathFilterSet p : sets) {

            // The merged set is mirrored if any input is, takes the greatest depth, and unions all
            // three maps.
            merged.mirrored |= p.mirrored;
            merged.depth = Math.max(merged.depth, p.depth);

            StringUtils.putAll(merged.entries, p.entries);
            StringUtils.putAll(merged.mirrors, p.mirrors);
            StringUtils.putAll(merged.leafEntries, p.leafEntries);

        }

        return merged;

    }

    public String getName() {
        return name;
    }

    /** The path the set resolves to (the possiblePaths value it was made from). */
    public String getPath() {
        return name;
    }

    public HashMap<Criterion, ColumnDefinition2> getEntries() {
        // Returns the map itself, not a copy, so changes made through it alter this set.
        return this.entries;
    }

    public static final PathFilterSetComparator comparator = new PathFilterSetComparator();

    public static class PathFilterSetComparator implements Comparator {

        /**
         * The tie-breakers apply in order, and a lower result sorts first, so a set with no
         * mirrors precedes one with a mirror whatever its other counts. The name plays no part, so
         * sets equal on all five measures compare as 0.
         */
        public int compareSets(PathFilterSet o1, PathFilterSet o2) {

            // prefer sets with less mirrors
            int i = compareInts(o1.mirrors.size(), o2.mirrors.size());

            if (i != 0) {
                return i;
            }

            // prefer mirrored
            i = compareBooleans(o2.mirrored, o1.mirrored);
            if (i != 0) {
                return i;
            }

            // prefer filters with less leaf rules
            i = compareInts(o1.leafEntries.size(), o2.leafEntries.size());
            if (i != 0) {
                return i;
            }

            // prefer filters with least overall filters
            i = compareInts(o1.entries.size(), o2.entries.size());
            if (i != 0) {
                return i;
            }

            // prefer shallowest path
            i = compareInts(o1.depth, o2.depth);
            if (i != 0) {
                return i;
            }

            return 0;

        }

        private int compareInts(int a, int b) {
            return Integer.compare(a, b);
        }

        private int compareBooleans(boolean a, boolean b) {
            return Boolean.compare(a, b);
        }

        public int compare(Object o1, Object o2) {
            return compareSets((PathFilterSet) o1, (PathFilterSet) o2);
        }

    }

}
