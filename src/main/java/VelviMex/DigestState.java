package VelviMex;

/**
 * State of a running hash, held by BlockState beside its 16-word block.
 */
class DigestState
{
}
