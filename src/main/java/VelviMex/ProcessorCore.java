package VelviMex;

/**
 * The processor that a {@link ProcessorHandle} extends with prepare and bind.
 */
interface ProcessorCore
{
}
