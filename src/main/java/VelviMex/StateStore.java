package VelviMex;

import java.util.Hashtable;

/**
 * The state one query keeps while it is read page by page (page tokens and sizes by depth, the
 * depth reached, ...); read and written through Names.getValue/setValue.
 */
public class StateStore
{
	/**
	 * Hashtable is synchronized and rejects null keys and values, so a null cannot be stored as a
	 * value.
	 */
	final Hashtable<String, Object> values = new Hashtable<String, Object>();
}
