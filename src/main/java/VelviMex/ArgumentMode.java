package VelviMex;

/**
 * The JSON operation under the name the mutation builders use for its argument modes
 * ({@code ArgumentMode.Mode}); see {@link AbstractJsonDataQuery}.
 */
public abstract class ArgumentMode extends AbstractJsonDataQuery
{
	protected ArgumentMode()
	{
		// Always built with false; subclasses cannot choose it.
		super(false);
	}
}
