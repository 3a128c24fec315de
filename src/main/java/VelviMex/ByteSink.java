/*
 * Abstract target that takes length bytes of a buffer, starting at offset.
 */
package VelviMex;

abstract class ByteSink
{
  public ByteSink()
  {
  }

  public abstract void write(final byte[] buffer, final int offset, final int length) throws RuntimeException;
};
