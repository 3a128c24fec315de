/*
 * Groups result rows by the values in chosen key columns, keeping each row's arrival number so
 * per-row results can be put back in order. Rows come in through addRow or loadRows; each new key
 * starts a group, and each row reserves a null slot in results. regroup can then split oversized
 * groups. recordResult fills the slot of a row inside a group and adds up the affected-row counts.
 * The static buildKeyedColumns instead reads a cursor into first-row key values and per-row arrays
 * of the other columns.
 */
package VelviMex;

import java.util.Vector;

public class ResultSetGrouper
{
    private java.util.List<RowGroup> groups = new java.util.ArrayList<RowGroup>();
    /**
     * Maps a joined key to the group's position in groups; only addRow fills it, and regroup does
     * not update it.
     */
    private final java.util.HashMap<String, Integer> columnIndexByKey = new java.util.HashMap<String, Integer>();
    /**
     * One slot per added row, in arrival order; each stays null until recordResult sets it.
     */
    private final java.util.Vector<ValueMap> results = new java.util.Vector<ValueMap>();
    /**
     * Positions of the key columns in a row vector, in key order.
     */
    private final int[] columnIndices;
    private int rowCounter = 0;
    /**
     * Sum of AffectedRows over recorded results, or -1 once any result reports -1.
     */
    private int affectedRows = 0;
    
    public ResultSetGrouper(final int[] columnIndices) {
        this.columnIndices = columnIndices;
    }
    
    public ResultSetGrouper(final ResultCursor resultCursor, final CursorBinding cursorBinding, final String[] array) {
        this(resolveColumnIndices(resultCursor, cursorBinding, array));
    }
    
    /**
     * Example with key column 0: rows ("a",..), ("b",..), ("a",..) give group 0 with rows 0 and 2
     * and group 1 with row 1, and results grows to three null slots.
     */
    public void addRow(final java.util.Vector vector) {
        final String[] array = new String[this.columnIndices.length];
        for (int i = 0; i < this.columnIndices.length; ++i) {
            // Key cells are cast to String, so the vector must hold strings or null at every key
            // position.
            array[i] = (String)vector.get(this.columnIndices[i]);
        }
        final String joinKey = joinKey(array);
        RowGroup rowGroup;
        if (this.columnIndexByKey.containsKey(joinKey)) {
            final int intValue = this.columnIndexByKey.get(joinKey);
            rowGroup = this.groups.get(intValue);
        }
        else {
            rowGroup = new RowGroup();
            this.groups.add(rowGroup);
            this.columnIndexByKey.put(joinKey, this.groups.size() - 1);
        }
        rowGroup.addRow(this.rowCounter++, vector);
        this.results.add(null);
    }
    
    public void loadRows(final ResultCursor resultCursor) throws ProtocolException {
        final int length = resultCursor.getColumns().length;
        while (resultCursor.next()) {
            final java.util.Vector<String> vector = new java.util.Vector<String>();
            for (int i = 0; i < length; ++i) {
                String value = resultCursor.getString(i);
                // Only a null that the cursor reports as an explicit null becomes
                // NullMarker.VALUE; any other null stays null.
                if (value == null && resultCursor.isExplicitNull(i)) {
                    value = (String)NullMarker.VALUE;
                }
                vector.add(value);
            }
            this.addRow(vector);
        }
    }
    
    public java.util.List<RowGroup> getGroups() {
        return this.groups;
    }
    
    // Splits every group larger than its limit into chunks of at most that many rows.
    public void regroup(final int[] array) {
        if (array.length == 0) {
            return;
        }
        // array[n] is the limit for the nth group in the current order, so there must be one
        // positive limit per group. For example, 7 rows with limit 3 become chunks of 3, 3 and 1.
        // Each row keeps its original index, so recordResult still finds its slot.
        final java.util.ArrayList groups = new java.util.ArrayList<RowGroup>();
        int n = 0;
        for (final RowGroup rowGroup : this.groups) {
            if (rowGroup.size() > array[n]) {
                final java.util.List<Vector> rows = rowGroup.getRows();
                final int size = rows.size();
                final int n2 = size / array[n];
                final int n3 = size % array[n];
                for (int i = 0; i < n2; ++i) {
                    final RowGroup chunk = new RowGroup();
                    for (int j = 0; j < array[n]; ++j) {
                        final int n4 = i * array[n] + j;
                        chunk.addRow(rowGroup.getIndex(n4), rows.get(n4));
                    }
                    groups.add(chunk);
                }
                if (n3 > 0) {
                    final RowGroup remainder = new RowGroup();
                    for (int k = n2 * array[n]; k < size; ++k) {
                        remainder.addRow(rowGroup.getIndex(k), rows.get(k));
                    }
                    groups.add(remainder);
                }
            }
            else {
                groups.add(rowGroup);
            }
            ++n;
        }
        // columnIndexByKey still points at the old positions afterwards, so all rows need to be
        // added before regrouping.
        this.groups = (java.util.List<RowGroup>)groups;
    }
    
    /**
     * n is the row's position inside rowGroup; getIndex turns it into the arrival number of its
     * results slot. The row must have come through addRow so that the slot exists. Counts 2, 3,
     * -1, 4 give running totals 2, 5, -1, -1.
     */
    public void recordResult(final RowGroup rowGroup, final int n, final ValueMap valueMap) throws ProtocolException {
        final int index = rowGroup.getIndex(n);
        this.results.set(index, valueMap);
        final int count = StringUtils.toInt(valueMap.get("AffectedRows"));
        // Once any result reports -1 the total stays -1.
        if (this.affectedRows != -1) {
            if (count == -1) {
                this.affectedRows = count;
            }
            else {
                this.affectedRows += count;
            }
        }
    }
    
    public int getAffectedRows() {
        return this.affectedRows;
    }
    
    public java.util.Vector<ValueMap> getResults() {
        return this.results;
    }
    
    /**
     * Joins the key values with "|": ["a","b"] gives "a|b".
     */
    protected static String joinKey(final String[] array) {
        return StringUtils.join("|", array);
    }
    
    /**
     * Output names come from the binding's output columns. Key indices from the cursor are used
     * both to read the cursor and to look up those names, so the cursor columns must be in output
     * order. Each non-key column gets an array sized by getRowCount, filled with one entry per
     * row.
     */
    public static KeyedColumns buildKeyedColumns(final ResultCursor resultCursor, final CursorBinding cursorBinding, final String[] array) throws ProtocolException {
        final int length = cursorBinding.outputColumns.length;
        final String[] array2 = new String[length];
        for (int i = 0; i < array2.length; ++i) {
            array2[i] = cursorBinding.columns[cursorBinding.outputIndices[i]].getName();
        }
        final int[] resolveColumnIndices = resolveColumnIndices(resultCursor, cursorBinding, array);
        final int[] complementIndices = complementIndices(length, resolveColumnIndices);
        final int rowCount = resultCursor.getRowCount();
        final java.util.HashMap<String, String> hashMap = new java.util.HashMap<String, String>();
        final java.util.HashMap<String, String[]> hashMap2 = new java.util.HashMap<String, String[]>();
        for (final int index : complementIndices) {
            hashMap2.put(array2[index], new String[rowCount]);
        }
        int n = 0;
        while (resultCursor.next()) {
            // Key columns are taken from the first row only.
            if (n == 0) {
                for (final int index2 : resolveColumnIndices) {
                    hashMap.put(array2[index2], resultCursor.getString(index2));
                }
            }
            for (final int index3 : complementIndices) {
                hashMap2.get(array2[index3])[n] = resultCursor.getString(index3);
            }
            ++n;
        }
        return new KeyedColumns(hashMap, hashMap2);
    }
    
    /**
     * Maps each binding column name to the cursor column of its source name, then keeps the
     * requested key names in their given order and skips unknown ones. For example, keys
     * ["id","x"] with only id bound give one index.
     */
    private static int[] resolveColumnIndices(final ResultCursor resultCursor, final CursorBinding cursorBinding, final String[] array) {
        final int length = cursorBinding.columns.length;
        final String[] sourceNames = cursorBinding.sourceNames;
        final String[] array2 = new String[length];
        for (int i = 0; i < length; ++i) {
            array2[i] = cursorBinding.columns[i].getName();
        }
        final java.util.HashMap<String, Integer> hashMap = new java.util.HashMap<String, Integer>();
        for (int j = 0; j < sourceNames.length; ++j) {
            hashMap.put(array2[j], resultCursor.findColumn(sourceNames[j]));
        }
        final java.util.List<Integer> matched = new java.util.ArrayList<Integer>();
        for (final String key : array) {
            if (hashMap.containsKey(key)) {
                matched.add(hashMap.get(key));
            }
        }
        final int[] array3 = new int[matched.size()];
        for (int k = 0; k < array3.length; ++k) {
            array3[k] = matched.get(k);
        }
        return array3;
    }
    
    /**
     * Returns the indices 0..n-1 that are not in array, in ascending order; n=4 with [1,3] gives
     * [0,2]. array must hold distinct values below n for the result size to fit.
     */
    private static int[] complementIndices(final int n, final int[] array) {
        final int[] result = new int[n - array.length];
        int n2 = 0;
        for (int i = 0; i < n; ++i) {
            boolean found = false;
            for (final int n3 : array) {
                if (n3 == i) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                result[n2++] = i;
            }
        }
        return result;
    }
    
    /**
     * Rows of one group with their arrival numbers, held in parallel lists at matching positions.
     */
    public static class RowGroup
    {
        private final java.util.List<Integer> indices;
        private final java.util.List<Vector> rows;
        
        public RowGroup() {
            this.indices = new java.util.ArrayList<Integer>();
            this.rows = new java.util.ArrayList<Vector>();
        }
        
        public void addRow(final int n, final Vector vector) {
            this.rows.add(vector);
            this.indices.add((int)n);
        }
        
        public int size() {
            return this.rows.size();
        }
        
        public java.util.List<Vector> getRows() {
            return this.rows;
        }
        
        public int getIndex(final int n) {
            return (int)this.indices.get(n);
        }
    }
    
    /**
     * values holds each key column's value from the first row, by name; arrays holds each other
     * column's value for every row.
     */
    public static class KeyedColumns
    {
        public final java.util.HashMap<String, String> values;
        public final java.util.HashMap<String, String[]> arrays;
        
        public KeyedColumns(final java.util.HashMap<String, String> values, final java.util.HashMap<String, String[]> arrays) {
            this.values = values;
            this.arrays = arrays;
        }
    }
}
