package VelviMex;

/**
 * A node of a statement's tree as the statement handlers see it (a table or a value source).
 */
interface SqlNode
{
}
