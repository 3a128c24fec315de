package VelviMex;

/**
 * A parse context that can be copied.
 */
abstract class BaseContext extends ParseContext implements Cloneable
{
	protected BaseContext(ParseContext parent)
	{
		super(parent);
	}

	public abstract BaseContext duplicate();

	/**
	 * This class is Cloneable, and clone is made public so callers outside the class hierarchy can
	 * copy.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
