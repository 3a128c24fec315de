package VelviMex;

/**
 * A table as a statement refers to it: the query block a name is resolved in (see
 * {@link NameResolver}); also an item of a change node's clause list.
 */
interface TableRef extends Clause
{
}
