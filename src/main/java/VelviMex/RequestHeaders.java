package VelviMex;

/**
 * The prepared request (URL, headers, auth) under the name the bulk classes use; see
 * {@link ApiRequest}.
 */
public interface RequestHeaders extends Transport
{
}
