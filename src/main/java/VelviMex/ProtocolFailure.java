/*
 * A ProtocolError subtype with no members of its own, which callers can catch separately.
 */
package VelviMex;

public class ProtocolFailure extends ProtocolError
{
}
