package VelviMex;

import java.util.Vector;

/**
 * The arguments of an API operation (a mutation or a stored procedure), in order.
 */
class ArgumentList extends Vector<ArgumentDescriptor>
{
	public ArgumentDescriptor getItem(int index)
	{
		return get(index);
	}

	/** The name of the index-th argument. */
	public String getString(int index)
	{
		// The same as getArgument. An index outside the list throws.
		return get(index).getName();
	}

	public String getArgument(int index)
	{
		return get(index).getName();
	}

	/** The kind of the index-th argument: 1 input, 3 and 4 output. */
	public int getType(int index)
	{
		return get(index).getKind();
	}

	/** Whether an argument has the name (without regard to case). */
	public boolean hasArgument(String name)
	{
		// A null name matches nothing.
		for (ArgumentDescriptor argument : this)
			if (argument.getName().equalsIgnoreCase(name))
				return true;
		return false;
	}
}
