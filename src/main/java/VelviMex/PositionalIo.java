/*
 * Abstract contract for writing a buffer slice at a position and reading into a buffer slice.
 */
package VelviMex;

abstract class PositionalIo
{

	public abstract void writeAt(long position, byte[] data, int offset, int length);

	public abstract long readAt(byte[] data, int offset, int length);

}
