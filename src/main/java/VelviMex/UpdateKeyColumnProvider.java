package VelviMex;

/**
 * Supplies the key columns of an UPDATE: the same fixed key columns as for DELETE
 * ({@link DefaultColumnProvider}).
 */
public class UpdateKeyColumnProvider extends DefaultColumnProvider
{
}
