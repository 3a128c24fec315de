package VelviMex;

/**
 * How the engine runs one function call of a query.
 */
public class FunctionPlan
{
	/**
	 * Fixed at construction; a plan never changes afterwards.
	 */
	private final boolean required;

	public FunctionPlan(boolean required)
	{
		this.required = required;
	}

	/** Whether the engine itself must see every row for the call (an aggregate). */
	public boolean isRequired()
	{
		return required;
	}
}
