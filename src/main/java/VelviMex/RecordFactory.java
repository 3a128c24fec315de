/*
 * Each method returns a new JsonRecord as a ValueMap; no instance is shared between calls.
 */
package VelviMex;

/**
 * Makes empty records.
 */
public class RecordFactory
{
	public static ValueMap create()
	{
		return new JsonRecord();
	}

	public static ValueMap newRecord()
	{
		return new JsonRecord();
	}

	public static ValueMap emptyValueMap()
	{
		return new JsonRecord();
	}
}
