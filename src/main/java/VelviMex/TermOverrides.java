package VelviMex;

/**
 * Settings that override a term's own.
 */
public interface TermOverrides
{
}
