package VelviMex;

/**
 * Compares JSON paths such as "/json/data/orders/edges/node".
 */
public class JsonPaths
{
	/**
	 * Whether the path is the pattern: the same segments, ignoring case, where a "*" segment of
	 * the pattern stands for any one segment.
	 */
	public static boolean matches(String path, String pattern)
	{
		if (path == null || pattern == null)
			return false;
		String[] a = path.split("/", -1);
		String[] b = pattern.split("/", -1);
		if (a.length != b.length)
			return false;
		for (int i = 0; i < a.length; i++)
			if (!b[i].equals("*") && !a[i].equalsIgnoreCase(b[i]))
				return false;
		return true;
	}
}
