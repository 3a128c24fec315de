package VelviMex;

/**
 * Supplies rows and merges pairs of rows.
 */
public interface Handshaker
{
  Row readValue()
    throws Exception;

  Row merge(Row left, Row right)
    throws Exception;

  /**
   * Returns the JoinType describing this implementation.
   */
  JoinType getDescriptor();
  
}
