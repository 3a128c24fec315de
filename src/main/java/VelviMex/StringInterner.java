/*
 * Returns one shared String per distinct character sequence taken from a StringBuilder range, so
 * repeated substrings reuse the first String built for them. Hashes are seeded from SystemClock at
 * construction. Entries sit in chained buckets, and the table doubles once the entry count passes
 * the mask.
 */
package VelviMex;

/**
 * Interns substrings of a StringBuilder using a seeded hash table.
 */
class StringInterner
{
	private Entry[] buckets;
	private int size;
	/**
	 * One less than the bucket count. It starts at 31 for 32 buckets and stays one less than a
	 * power of two, so hash & mask picks a bucket.
	 */
	private int mask = 31;
	private int seed;

	public StringInterner()
	{
		buckets = new Entry[mask + 1];
		seed = (int) SystemClock.now();
	}

	public String intern( StringBuilder sb, int off, int end )
	{
		int len = end - off;
		// Empty or reversed ranges return "" without touching the table.
		if ( len <= 0 )
			return "";
		int h = seed + len;
		h = h + ( sb.charAt( off ) ^ h << 7 );
		for ( int i = off + 1; i < end; i++ )
		{
			h += ( sb.charAt( i ) ^ h << 7 );
		}
		// Folds high bits down so that the low bits used by mask depend on the whole string.
		h -= h >> 17;
		h -= h >> 11;
		h -= h >> 5;
		for ( Entry e = buckets[h & mask]; e != null; e = e.next )
		{
			// The stored hash is compared before the characters, so most mismatches are rejected
			// without a character scan.
			if ( e.hash == h && matches( e.key, sb, off, end ) )
			{
				return e.key;
			}
		}
		return addEntry( sb.substring( off, end ), h );
	}

	private String addEntry( String s, int hash )
	{
		int i = hash & mask;
		Entry e = new Entry( s, hash, buckets[i] );
		buckets[i] = e;
		// Example: adding the 32nd entry finds size 31 equal to mask 31, so the table grows to 64
		// buckets with mask 63.
		if ( size++ == mask )
		{
			resize();
		}
		return s;
	}

	private void resize()
	{
		int nmask = ( mask << 1 ) + 1;
		Entry[] narr = new Entry[nmask + 1];
		Entry[] arr = buckets;
		for ( int i = 0; i < arr.length; i++ )
		{
			for ( Entry e = arr[i], next; e != null; e = next )
			{
				// Rehashing uses each entry's stored hash, so no characters are read again;
				// entries are pushed onto the front of their new chains.
				int h = e.hash & nmask;
				next = e.next;
				e.next = narr[h];
				narr[h] = e;
			}
		}
		buckets = narr;
		mask = nmask;
	}

	public static boolean matches( String name, StringBuilder sb, int off,
			int end )
	{
		int len = end - off;
		if ( len != name.length() )
			return false;
		for ( int i = 0; i < len; i++ )
		{
			if ( name.charAt( i ) != sb.charAt( off + i ) )
				return false;
		}
		return true;
	}

	class Entry
	{
		public String key;
		public int hash;
		public Entry next;

		public Entry( String key, int hash, Entry next )
		{
			this.key = key;
			this.hash = hash;
			this.next = next;
		}
	}
}
