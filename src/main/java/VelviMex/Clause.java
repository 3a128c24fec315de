package VelviMex;

/**
 * An item of a change node's clause list (see {@link AbstractQueryNode#getItems()}); a
 * {@link TableRef} is one.
 */
interface Clause
{
}
