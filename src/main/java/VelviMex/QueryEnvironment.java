package VelviMex;

/**
 * The metadata a {@link QueryVisitor} reads while it walks a statement: the same source as the
 * rules' {@link ApiClient}.
 */
interface QueryEnvironment extends ExecutionContext2
{
}
