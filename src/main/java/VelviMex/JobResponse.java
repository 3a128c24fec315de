package VelviMex;

/**
 * The row step a job poller hands the rows on to; see {@link ExecutionStep}.
 */
public interface JobResponse extends ExecutionStep
{
}
