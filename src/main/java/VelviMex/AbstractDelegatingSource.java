package VelviMex;

/**
 * Base class for data sources that work on a shared context
 *
 */
abstract class AbstractDelegatingSource implements DataSource
{
	protected final TaskContext source;
	protected final TaskContext context;

	protected AbstractDelegatingSource(TaskContext source)
	{
		this.source = source;
		// Both fields refer to the same context; subclasses may use either name.
		this.context = source;
	}

}
