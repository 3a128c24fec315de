package VelviMex;

class ProgressTracker
{
	/**
	 * Percent is computed only once total is positive.
	 */
	long total = 0; // Total bytes to be read
	private int percent = -1; // -1 while the percentage is not known

	int percentOf( long read )
	{
		// When read or total is not positive the last known value is kept, starting at -1.
		if ( total > 0 && read > 0 )
			percent = (int) ( ( read * 100 ) / total );
		return percent;
	}
}
