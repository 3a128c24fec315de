package VelviMex;

/**
 * The state store of the query a builder works for.
 */
public class SessionContext extends StateStore
{
	private SessionSettings settings;

	public SessionContext()
	{
		// Each context gets its own default settings; none are shared.
		this(new SessionSettings());
	}

	public SessionContext(SessionSettings settings)
	{
		// Stored as given; null is accepted.
		this.settings = settings;
	}

	/** The settings the context runs with. */
	public SessionSettings getSettings()
	{
		return settings;
	}
}
