package VelviMex;

/**
 * A vector value: its elements held as bytes, with the descriptor set by init (element type code,
 * element size, flag) and the kind of value in valueClass. toString writes the descriptor and the
 * element count into the text buffer, to which the subclasses append the elements.
 */
class VectorValue
{
	/**
	 * The descriptor set by init: typeCode is the number toString writes before the brackets.
	 */
	protected int typeCode;
	protected int elementSize;
	protected boolean flag;
	protected int valueClass;
	/**
	 * Starts empty, so getBytes gives an empty array until a subclass fills it.
	 */
	protected byte[] bytes = new byte[0];
	protected int length;
	protected final TextBuffer text = new TextBuffer();

	protected void init( int typeCode, int elementSize, boolean flag )
	{
		this.typeCode = typeCode;
		this.elementSize = elementSize;
		this.flag = flag;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	/** The number of elements. */
	public int getLength()
	{
		return length;
	}

	/** Starts the text over with "typeCode[length]". */
	@Override
	public String toString()
	{
		// One buffer serves every call, so it is cleared first; subclasses append their elements
		// after this, e.g. typeCode 3 with 2 elements starts as "3[2]".
		text.clear();
		text.append( typeCode + "[" + getLength() + "]" );
		return text.toText();
	}

	/** The text a value's toString builds. */
	static class TextBuffer
	{
		private final StringBuilder sb = new StringBuilder();

		void clear()
		{
			sb.setLength( 0 );
		}

		void append( String s )
		{
			sb.append( s );
		}

		String toText()
		{
			return sb.toString();
		}
	}
}
