package VelviMex;

import java.util.Hashtable;

/**
 * One GraphQL mutation a change statement becomes: the mutation's name, the types of its
 * arguments (name -> GraphQL type, from the table's other:...MutationConfig) and the arguments
 * bound from the statement (input values and return columns).
 */
public class MutationRequest
{
	private final String name;
	private final Hashtable<String, String> values;
	/**
	 * Each request starts with no arguments; they are kept in the order added.
	 */
	private final ArgumentList arguments = new ArgumentList();

	public MutationRequest(String name, Hashtable<String, String> values)
	{
		this.name = name;
		// The table is kept as given, not copied, so changes by the caller show through getValues.
		this.values = values;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Returns the same name as getName.
	 */
	public String getMutationName()
	{
		return name;
	}

	/** The argument types: argument name -> GraphQL type. */
	public Hashtable<String, String> getValues()
	{
		return values;
	}

	public ArgumentList getArguments()
	{
		return arguments;
	}

	public void addArgument(ArgumentDescriptor argument)
	{
		arguments.add(argument);
	}
}
