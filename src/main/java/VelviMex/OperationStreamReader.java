package VelviMex;

/**
 * A prepared request to the shop under the name the read handlers use; see {@link ApiRequest}.
 */
public interface OperationStreamReader
{
}
