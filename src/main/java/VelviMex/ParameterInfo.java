package VelviMex;

/**
 * One named parameter of a batch (see {@link BatchInfo}) and its value.
 */
public class ParameterInfo
{
	private final String name;
	private final String value;

	/**
	 * Either value may be null; nothing is checked here.
	 */
	public ParameterInfo(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
