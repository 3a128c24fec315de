package VelviMex;

/**
 * An argument of a function call as the expression compiler made it: a node of the executor tree,
 * evaluated over the current row.
 */
interface Value extends QueryExecutor
{
}
