package VelviMex;

/**
 * The settings a transform node compiles its handler for (see {@link TransformNode#init}); each kind of transform defines its own.
 */
interface TransformContext
{
}
