/*
 * Orders strings by String.CASE_INSENSITIVE_ORDER through the raw Comparator interface.
 */
package VelviMex;

import java.util.Comparator;

public class CaseInsensitiveComparator implements Comparator
{
	public int compareIgnoreCase( String a, String b )
	{
		return String.CASE_INSENSITIVE_ORDER.compare( a, b );
	}

	@Override
	public int compare( Object a, Object b )
	{

		// Non-String arguments fail the cast with ClassCastException.
		return compareIgnoreCase( (String) a, (String) b );
	}
}
