package VelviMex;

import java.util.Hashtable;

/**
 * Parser settings by name. DEFAULT holds the defaults; each root context works on its own copy.
 */
class ContextDefaults extends Hashtable<String, Object>
{
	public static final ContextDefaults DEFAULT = new ContextDefaults();

	public ContextDefaults copy()
	{
		// This is a shallow copy. Changing entries leaves DEFAULT untouched, but mutable values
		// stay shared.
		ContextDefaults copy = new ContextDefaults();
		copy.putAll(this);
		return copy;
	}
}
