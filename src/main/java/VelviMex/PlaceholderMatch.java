package VelviMex;

import java.util.regex.Matcher;

/**
 * The match of a {@link PlaceholderPattern} against one text.
 */
public class PlaceholderMatch
{
	private final Matcher matcher;
	private final boolean matches;

	PlaceholderMatch(Matcher matcher)
	{
		this.matcher = matcher;
		// Matches once here; group() reads these groups and throws when the match failed.
		this.matches = matcher.matches();
	}

	/** Whether the whole text is one placeholder. */
	public boolean matches()
	{
		return matches;
	}

	public String group(int index)
	{
		return matcher.group(index);
	}
}
