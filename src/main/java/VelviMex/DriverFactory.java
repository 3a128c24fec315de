package VelviMex;

/**
 * Makes the factory of a database driver.
 */
abstract class DriverFactory
{
  /**
   * Gives a driver factory of this same abstract type.
   */
  public abstract DriverFactory createDriver();
}
