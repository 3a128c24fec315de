package VelviMex;

/**
 * State the operations of one statement share (the idempotency keys of its batches); see
 * {@link StateStore}.
 */
public class SessionStore extends StateStore
{
}
