package VelviMex;

/**
 * What a transform node gives from its input; each kind of transform defines its own.
 */
interface TransformResult
{
}
