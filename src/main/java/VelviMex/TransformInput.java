package VelviMex;

/**
 * What a transform node reads: the source it turns forward, or the target it turns back; each kind of transform defines its own.
 */
interface TransformInput
{
}
