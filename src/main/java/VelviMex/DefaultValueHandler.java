package VelviMex;

/**
 * Handler for every type code without a handler of its own.
 */
class DefaultValueHandler implements ValueHandler
{
}
