package VelviMex;

/**
 * Registry entry of a statement handed out by a connection; LicensedConnection reads the flags of
 * the statement it holds.
 */
public class StatementWrapper
{
  private final ShopifyStatement statement;

  /**
   * The statement is fixed for the life of the entry.
   */
  public StatementWrapper(ShopifyStatement statement)
  {
    this.statement = statement;
  }

  public ShopifyStatement getStatement()
  {
    return statement;
  }
}
