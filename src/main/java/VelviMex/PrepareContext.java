package VelviMex;

/**
 * What terms are prepared and compared under.
 */
public interface PrepareContext
{
	/** Whether terms are compared member by member, without the hash shortcut. */
	boolean isStructuralCompare();
}
