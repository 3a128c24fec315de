package VelviMex;

/**
 * How a value is written into JSON by {@link JsonWriter}.
 */
public class JsonFormat
{
	/** A quoted string. */
	public static final int STRING = 0;
	/** A whole number, written bare. */
	public static final int INT = 1;
	/** A number, written bare. */
	public static final int NUMBER = 2;
	/** true or false. */
	public static final int BOOLEAN = 3;
	/** null, whatever the value. */
	public static final int NULL = 4;
	/** JSON text written as it is. */
	public static final int RAW = 5;
	/** A bare number or boolean when the value reads as one, else a string. */
	public static final int DEFAULT = 6;
	public static final int DEFAULT_TYPE = DEFAULT;
	/** An array; its items are written at path[i]. */
	public static final int ARRAY = 7;
}
