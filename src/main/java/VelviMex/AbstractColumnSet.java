package VelviMex;

/**
 * The columns of a statement: its parameters (inputs) and its result columns (outputs), under the
 * statement's id.
 */
abstract class AbstractColumnSet
{
  /**
   * The id of the statement these parameters and result columns belong to.
   */
  public abstract int getOrdinal();

  public abstract int getInputCount();

  public abstract int getOutputCount();

  public abstract ColumnDefinition getInput(int i) throws DataException;

  public abstract ColumnDefinition getOutput(int i) throws DataException;
}
