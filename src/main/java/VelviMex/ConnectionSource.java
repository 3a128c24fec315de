package VelviMex;

/**
 * begin and execute may throw any exception; release declares none.
 */
public interface ConnectionSource
{
  /**
   * Begins a command.
   *
   * @return Command
   * @throws Exception
   */
  Command begin()
    throws Exception;

  /**
   * Executes the given command.
   *
   * @param command Command
   * @return Response
   * @throws Exception
   */
  Response execute(Command command)
    throws Exception;

  /**
   * Releases this source.
   */
  void release();

}
