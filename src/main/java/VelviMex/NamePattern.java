package VelviMex;

/**
 * A "level=column" name pattern for DataConnection.getColumnLevels; '*' in either part matches
 * any text, "*=*" every column of every level.
 */
public class NamePattern
{
	private final String level;
	private final String column;

	private NamePattern(String level, String column)
	{
		this.level = level;
		this.column = column;
	}

	public static NamePattern of(String text)
	{
		int i = text.indexOf('=');
		// Text without '=' is a column pattern at any level: "id" means "*=id".
		return i < 0 ? new NamePattern("*", text) : new NamePattern(text.substring(0, i), text.substring(i + 1));
	}

	public boolean matches(String levelName, String columnName)
	{
		return glob(level, levelName) && glob(column, columnName);
	}

	private static boolean glob(String pattern, String name)
	{
		// Text between \Q and \E is literal, so only '*' is special, and case is ignored. "ord*"
		// becomes \Qord\E.*\Q\E.
		String regex = ("\\Q" + pattern.toLowerCase() + "\\E").replace("*", "\\E.*\\Q");
		// A null name never matches.
		return name != null && name.toLowerCase().matches(regex);
	}
}
