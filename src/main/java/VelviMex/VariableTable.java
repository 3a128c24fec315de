package VelviMex;

import java.util.Hashtable;

/**
 * MySQL system variables by name (e.g. "version", "character_set_results") with their values.
 */
class VariableTable extends Hashtable<String, String>
{
}
