package VelviMex;

/**
 * Aggregate function definition (COUNT, MIN, ...) with one flag (DISTINCT).
 */
abstract class NamedItem extends BaseFunction
{
	protected NamedItem(String name, int sqlType, int minArgs, int maxArgs)
	{
		super(name, sqlType, minArgs, maxArgs);
	}

	/**
	 * Both flag methods return false here, so no DISTINCT is taken unless a subclass overrides
	 * them.
	 */
	public boolean isFlagSupported()
	{
		return false;
	}

	public boolean isFlagSet()
	{
		return false;
	}

	@Override
	public boolean isAggregate()
	{
		return true;
	}
}
