package VelviMex;

/**
 * One statistic slot of a {@link StatsHolder}. Nothing reads or updates it yet.
 */
class Stat
{
  /**
   * Holds no state; nothing is set up here.
   */
  public Stat()
  {
  }
}
