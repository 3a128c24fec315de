package VelviMex;

/**
 * Tells how many of a table's rows the filters of a candidate keep; a planner hands it to its
 * rewriters ({@link QueryRewriter}). The rewriters of this build ask it for no estimate.
 */
interface SelectivityEstimator
{
}
