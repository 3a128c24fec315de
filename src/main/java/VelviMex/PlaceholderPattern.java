package VelviMex;

import java.util.regex.Pattern;

/**
 * A compiled pattern for placeholders in paths (e.g. "{Column}").
 */
public class PlaceholderPattern
{
	private final Pattern pattern;

	public PlaceholderPattern(String regex)
	{
		// Compiled once; each match() gets its own Matcher, so calls share no state.
		pattern = Pattern.compile(regex);
	}

	/** Matches the whole text against the pattern (a null text matches nothing). */
	public PlaceholderMatch match(String text)
	{
		return new PlaceholderMatch(pattern.matcher(text == null ? "" : text));
	}
}
