package VelviMex;

/**
 * The row step a mutation reads its response into (readers, job pollers); see
 * {@link ExecutionStep}.
 */
public interface ResponseStream extends JobResponse
{
}
