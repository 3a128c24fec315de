package VelviMex;

/**
 * Output buffer of the OpenPGP packets (a {@link Counter} under the name the packets use).
 */
public class PacketBuffer extends Counter
{
}
