/*
 * Contract for objects that report an int element count through size().
 */
package VelviMex;

public abstract interface Sized
{
  public abstract int size();
}
