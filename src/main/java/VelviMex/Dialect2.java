package VelviMex;

/**
 * How the SQL dialect of a session reads values as logical values (see {@link Dialect}).
 */
class Dialect2
{
	public boolean toBoolean(Object value, boolean dflt)
	{
		// A subclass dialect may override this to read logical values its own way.
		return ValueFormatter.toBoolean(value, dflt);
	}
}
