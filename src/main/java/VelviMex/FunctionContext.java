package VelviMex;

/**
 * The query context that function definitions receive (see {@link QueryContext}).
 */
abstract class FunctionContext extends QueryContext
{
}
