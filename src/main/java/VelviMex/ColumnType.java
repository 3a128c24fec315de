package VelviMex;

/**
 * The type of a column as a {@link StatementCallback} receives it while building a statement.
 */
public interface ColumnType
{
}
