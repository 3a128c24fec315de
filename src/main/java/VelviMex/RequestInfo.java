package VelviMex;

/**
 * The request a system table's rows are made for; its users only pass it along.
 */
class RequestInfo
{
}
