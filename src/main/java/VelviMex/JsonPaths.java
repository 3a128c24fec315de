package VelviMex;

/**
 * Compares JSON paths such as "/json/data/orders/edges/node".
 */
public class JsonPaths
{
	/**
	 * Whether the path is the pattern: the same segments, ignoring case, where a "*" segment of
	 * the pattern stands for any one segment. Inline-fragment segments ("... on X") name no JSON
	 * member, so they are left out on both sides.
	 */
	public static boolean matches(String path, String pattern)
	{
		if (path == null || pattern == null)
			return false;
		String[] a = withoutFragments(path);
		String[] b = withoutFragments(pattern);
		if (a.length != b.length)
			return false;
		for (int i = 0; i < a.length; i++)
			if (!b[i].equals("*") && !a[i].equalsIgnoreCase(b[i]))
				return false;
		return true;
	}

	/** The segments of the path, without the inline-fragment ones; "a/... on X/b" gives a, b. */
	public static String[] withoutFragments(String path)
	{
		java.util.ArrayList<String> segments = new java.util.ArrayList<String>();
		// The -1 limit keeps trailing empty segments, so "/a/" does not match "/a".
		for (String segment : path.split("/", -1))
			if (!segment.startsWith("... on "))
				segments.add(segment);
		return segments.toArray(new String[0]);
	}
}
