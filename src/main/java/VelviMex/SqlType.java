package VelviMex;

/**
 * The SQL type a {@link NodeEventListener} callback reports for a node.
 */
public interface SqlType
{
}
