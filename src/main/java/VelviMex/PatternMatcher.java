package VelviMex;

import java.util.regex.Pattern;

/**
 * Whole-text matching of a regular expression (LIKE patterns arrive as regular expressions from
 * StringUtils.toLikePattern).
 */
class PatternMatcher
{
	public static boolean matches(String value, String regex)
	{
		// The whole value must match; DOTALL lets . match line breaks. The pattern is compiled on
		// each call.
		return Pattern.compile(regex, Pattern.DOTALL).matcher(value).matches();
	}

	public static boolean matchesIgnoreCase(String value, String regex)
	{
		return Pattern.compile(regex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(value).matches();
	}
}
