/*
 * A VectorValue set up by init(11, 4, false) with valueClass 3, whose toString lists its bytes
 * separated by commas.
 */
package VelviMex;

class ByteVectorValue extends VectorValue
{
	public ByteVectorValue()
	{
		super();
		init( 11, 4, false );
		valueClass = 3;
	}

	@Override
	public String toString()
	{
		super.toString();
		byte[] arr = getBytes();
		// Each of the first getLength() bytes is appended after ", " to the shared text the
		// parent's toString fills.
		for ( int i = 0; i < getLength(); i++ )
		{
			text.append( ", " );
			text.append( ValueFormat.formatByte( arr[i] ) );
		}
		return text.toText();
	}
}
