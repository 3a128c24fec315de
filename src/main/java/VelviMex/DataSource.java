package VelviMex;

/**
 * A task that writes packets to a connection's output. The task's work is run() or execute(),
 * its size in bytes getLength() or getContentLength() (-1 when unknown); an implementation
 * overrides one name of each pair and the other calls it.
 */
interface DataSource
{
  /**
   * An implementation must override run or execute, and getLength or getContentLength; with
   * neither of a pair, the two call each other until the stack overflows.
   */
  default void run() throws RuntimeException
  {
    execute();
  }

  default void execute() throws RuntimeException
  {
    run();
  }

  default long getLength()
  {
    return getContentLength();
  }

  default long getContentLength()
  {
    return getLength();
  }
}
