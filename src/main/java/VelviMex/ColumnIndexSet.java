/*
 * Groups four IndexInfo slots, each filled with a new instance.
 */
package VelviMex;

class ColumnIndexSet {
    public IndexInfo primary = new IndexInfo();
    public IndexInfo secondary = new IndexInfo();
    public IndexInfo tertiary = new IndexInfo();
    public IndexInfo quaternary = new IndexInfo();
}
