/*
 * Returns the last slash-separated segment of a path. When that segment equals the wildcard and
 * unnamed is set, it uses the segment before it instead. The two shorter methods fill in
 * appendChild as false and the wildcard as WILDCARD.
 */
package VelviMex;

public class PathSegments
{
	public static String WILDCARD = "%";

	//********************************************************************
	//
	//********************************************************************

	public static String extractSegment(String remotePath, String prefix, boolean unnamed) throws Exception
	{
		return extractSegmentWithChild(remotePath, prefix, unnamed, false);
	}
	
	//********************************************************************
	
	public static String extractSegmentWithChild(String path, String remoteSchema, boolean unnamed, boolean appendChild) throws Exception
    {
		return extractSegmentFull(path, remoteSchema, unnamed, appendChild, WILDCARD);
    }
	
	//********************************************************************

	public static String extractSegmentFull(String path, String remoteScope, boolean unnamed, boolean appendChild, String wildcard) throws Exception
    {
    	// if the path name is unnamed (ie. %), take the parent and make it the name
    	
    	int lastIndex = path.lastIndexOf('/');
		// With no slash, lastIndex is -1 and the whole path becomes the name.
		String name = path.substring(lastIndex + 1);
		
		if (unnamed && name.equals(wildcard))
		{
			// Example: a/b/% with unnamed gives b, and with appendChild and scope x it gives
			// bxchild.
			name = path.substring(0, lastIndex);
			name = name.substring(name.lastIndexOf('/') + 1);
			
			if (appendChild)
				name = name + remoteScope + "child";
		}
		
		return name;
    }
}
