package VelviMex;

/**
 * Marks a comparison whose IN list is evaluated by the engine (the values of rows already read)
 * rather than written in the statement; such lists are sliced as evaluative IN conditions.
 */
interface EvaluativePredicate
{
}
