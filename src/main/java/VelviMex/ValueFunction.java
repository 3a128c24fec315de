package VelviMex;

/**
 * Base of the template functions (see {@link TemplateFunction}).
 */
abstract class ValueFunction
{
}
