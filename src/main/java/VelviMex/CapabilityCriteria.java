package VelviMex;

/**
 * Which SQL capabilities a connector declares to the engine.
 */
public enum CapabilityCriteria
{
	/**
	 * The only value, so every connector declares the same criteria.
	 */
	STANDARD
}
