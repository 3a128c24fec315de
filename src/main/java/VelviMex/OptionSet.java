package VelviMex;

import java.util.LinkedHashSet;

/**
 * A set of named engine options, given as one comma-separated list of names.
 */
public class OptionSet extends LinkedHashSet<String>
{
	/** The names of the list, trimmed; empty names are left out. */
	public static OptionSet parse(String commaList)
	{
		// A null list gives an empty set. Duplicates keep their first position, so " a, b,,a "
		// gives [a, b].
		OptionSet set = new OptionSet();
		if (commaList != null)
			for (String name : commaList.split(","))
				if (name.trim().length() > 0)
					set.add(name.trim());
		return set;
	}
}
