package VelviMex;

/**
 * The API metadata the rewrite rules read (see {@link ExecutionContext2}).
 */
interface ApiClient extends QueryEnvironment
{
}
