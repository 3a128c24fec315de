package VelviMex;

/**
 * What terms are resolved and evaluated against.
 */
public interface ResolutionContext
{
}
