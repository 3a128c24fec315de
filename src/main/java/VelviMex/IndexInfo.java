package VelviMex;

/**
 * One index slot of a {@link ColumnIndexSet}; a new slot describes no index.
 */
class IndexInfo
{
}
