package VelviMex;

/**
 * A template function that takes the value as its first argument (see {@link TemplateFunction}).
 */
interface TextFunction extends TemplateFunction
{
}
