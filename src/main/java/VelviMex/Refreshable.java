package VelviMex;

/**
 * Something that holds open resources and lets them go on closeAll; it opens them again when
 * next used.
 */
public interface Refreshable
{
  /**
   * The object stays usable afterwards, and the next use opens resources again.
   */
  void closeAll() throws Exception;
}
