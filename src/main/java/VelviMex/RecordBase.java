package VelviMex;

import java.math.BigInteger;
import java.util.Vector;

/**
 * A record of numbered fields, each held as the bytes of a signed number, most significant first
 * (as a DER INTEGER's content); a field never set is null and reads as the caller's default.
 */
class RecordBase
{
	/**
	 * Indexed by field number. Fields between the set ones are padded with null, which reads as
	 * "not set".
	 */
	private Vector<byte[]> fields = new Vector<byte[]>();
	protected int flags = 0;

	//********************************************************************

	protected byte[] field(int index)
	{
		return index < fields.size() ? fields.get(index) : null;
	}

	protected void setField(byte[] value, int index)
	{
		if (fields.size() <= index)
		{
			// Grows the vector with null entries so index becomes valid.
			fields.setSize(index + 1);
		}
		fields.set(index, value);
	}

	//********************************************************************

	protected static byte[] encodeLong(long value)
	{
		// Minimal two's-complement bytes: 255 gives {0x00, 0xFF}, -1 gives {0xFF}, 0 gives {0x00}.
		return BigInteger.valueOf(value).toByteArray();
	}

	protected static long toLong(byte[] value, long dflt)
	{
		// Both null and empty read as the default. Values wider than 64 bits keep only their low
		// 64 bits.
		return (value == null || value.length == 0) ? dflt : new BigInteger(value).longValue();
	}

	protected static int toInt(byte[] value, int dflt)
	{
		// Narrows to the low 32 bits, so a stored value beyond the int range wraps.
		return (int)toLong(value, dflt);
	}

	/** The version number as the record stores it. */
	protected static long versionOf(long version)
	{
		return version;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}
}
