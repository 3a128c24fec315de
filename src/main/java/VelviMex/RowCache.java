package VelviMex;

import java.util.List;
import java.util.Vector;

/**
 * The rows a row set has read from its sources, batch by batch (see {@link BaseRowSet}).
 */
class RowCache extends Vector<List<Object[]>>
{
}
