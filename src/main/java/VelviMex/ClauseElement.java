package VelviMex;

/**
 * A plain select-list element: a column or a constant, which a rewrite of the other elements of
 * the list may leave as it is.
 */
interface ClauseElement
{
}
