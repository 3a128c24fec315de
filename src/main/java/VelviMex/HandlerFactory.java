package VelviMex;

/**
 * Simple handler factory using a switch statement to determine the correct
 * handler for a type code.
 */
class HandlerFactory
{
	/**
	 * Returns a new handler according to the given type code.
	 *
	 * @param typeCode
	 * @return the new handler.
	 */
	static ValueHandler createHandler(int typeCode)
	{
		switch(typeCode)
		{
			case 93:
			case 92:
			case 91:
				return (new DateTimeHandler());
			default:
				return (new DefaultValueHandler());
		}
	}
}
