/*
 * Type configuration preset that applies fixed configure values and then sets mode to 3.
 */
package VelviMex;

class DefaultTypeConfig
  extends TypeConfig
{
  public DefaultTypeConfig()
  {
    configure(26, 1, false);
    this.mode = 3;
  }
}
