/*
 * Typed view over five fields of a RecordBase: version, start time, end time, duration and limit
 * at indices 0 to 4. The getters pass 0, or -1 for the limit, as the default to toInt and toLong.
 * The setters store each value through encodeLong at the matching index.
 */
package VelviMex;

class TimingRecord extends RecordBase
{
	public int getVersion()
	{
		// The version is read as an int, although the constructor stores it through encodeLong and
		// versionOf.
		return toInt(field(0), 0);
	}

	//********************************************************************

	public long getStartTime()
	{
		return toLong(field(1), 0L);
	}
	
	//********************************************************************

	public long getEndTime()
	{
		return toLong(field(2), 0L);
	}
	
	//********************************************************************

	public long getDuration()
	{
		return toLong(field(3), 0L);
	}

	//********************************************************************

	public long getLimit()
	{
		// Only the limit uses -1 rather than 0 as its default.
		return toLong(field(4), -1L);
	}

	//********************************************************************

	public void setStartTime(long startTime)
	{
		setField(encodeLong(startTime), 1);
	}

	//********************************************************************

	public void setEndTime(long endTime)
	{
		setField(encodeLong(endTime), 2);
	}

	//********************************************************************

	public void setDuration(long duration)
	{
		setField(encodeLong(duration), 3);
	}
	
	//********************************************************************

	public void setLimit(long limit)
	{
		setField(encodeLong(limit), 4);
	}
	
	//********************************************************************
	//	Constructor
	//********************************************************************

	public TimingRecord()
	{
		// The version (field 0) starts as 17.
		setField(encodeLong(versionOf(17L)), 0);
		setFlags(0xC0);
	}
}
