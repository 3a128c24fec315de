/*
 * Interface exposing a size, a payload and a per-connection acceptance check.
 */
package VelviMex;

public interface QueryNode2
{

    public int size();

    public Payload getPayload();

    public boolean accepts(Connection2 conn);

}
