package VelviMex;

/**
 * Listener of a {@link ProgressReportingWrapper}: the same status and progress events.
 */
public interface ReportListener extends ProgressListener
{
}
