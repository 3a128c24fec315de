package VelviMex;

/**
 * Text forms of element values.
 */
class ValueFormat
{
	/** The byte as two upper-case hex digits after "0x", e.g. 0x0F. */
	static String formatByte( byte b )
	{
		// The mask stops sign extension: the byte -1 prints as 0xFF, not 0xFFFFFFFF.
		return String.format( "0x%02X", b & 0xFF );
	}
}
