package VelviMex;

/**
 * Marks a criteria found as a source argument: active when it can be passed to the source.
 */
class Marker
{
	private final boolean active;

	/**
	 * Fixed at construction; a marker never changes.
	 */
	public Marker(boolean active)
	{
		this.active = active;
	}

	public boolean isActive()
	{
		return active;
	}
}
