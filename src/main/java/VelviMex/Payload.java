package VelviMex;

/**
 * The payload a {@link QueryNode2} carries.
 */
public interface Payload
{
}
