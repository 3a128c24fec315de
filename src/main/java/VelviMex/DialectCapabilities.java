package VelviMex;

import java.util.List;

/**
 * The pass of one pushdown analysis, handed to the per-item checks; it keeps the pass's errors.
 */
class DialectCapabilities extends QueryVisitor
{
	public DialectCapabilities(List<Exception> errors)
	{
		// Passes null as the first argument; the errors list is the caller's, so it sees every
		// error.
		super(null, errors);
	}
}
