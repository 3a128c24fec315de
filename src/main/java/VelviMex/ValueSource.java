package VelviMex;

import java.util.List;

/**
 * A source of values: the key values of the rows a change selects, read between beginRead and
 * endRead (with useValues unset it gives none).
 */
public interface ValueSource
{
	/**
	 * Each beginRead is paired with endRead; the value methods are called between the two.
	 */
	void beginRead() throws Exception;

	void endRead() throws Exception;

	/** The values, one a row (an array for a key of several columns). */
	List<Object> getValueList(boolean useValues) throws Exception;

	/** The values as the SQL of an IN list ("IN (1, 'a')"), or null when there are none. */
	String getValueSql(boolean useValues) throws Exception;

	/** The key values of the rows. */
	List<Object> getKeyValues(boolean useValues) throws Exception;
}
