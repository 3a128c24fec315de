/*
 * Two parallel int arrays of one fixed capacity, plus a size counter that callers maintain.
 */
package VelviMex;

public final class IntPairBuffer
{
  public final int[] firstValues;
  public final int[] secondValues;
  public int size = 0;
  
  IntPairBuffer(int capacity)
  {
    this.firstValues = new int[capacity];
    this.secondValues = new int[capacity];
  }
}
