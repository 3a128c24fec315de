package VelviMex;

/**
 * A token kind identified by a numeric code.
 */
abstract class CodedToken
{
	/**
	 * Zero unless a subclass assigns it.
	 */
	protected int code;

	public int getCode()
	{
		return code;
	}
}
