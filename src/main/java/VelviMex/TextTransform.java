package VelviMex;

import java.util.Locale;

/**
 * The text transform of {@link StringArgFunction}: the value in upper case, the change whose test
 * {@link UpperCaseFunction} makes. A null value stays null.
 */
class TextTransform
{
	public String apply(String value)
	{
		// Locale.ROOT keeps the result the same whatever the default locale, for example a Turkish
		// one.
		return value == null ? null : value.toUpperCase(Locale.ROOT);
	}
}
