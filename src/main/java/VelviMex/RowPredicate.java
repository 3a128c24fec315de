/*
 * Declares one row test taking a column, an insert row and session state.
 */
package VelviMex;

public interface RowPredicate {
    boolean matches(ColumnInfo v, InsertRow xPreparedInsert, SessionState vRowIdGenerator);
}
