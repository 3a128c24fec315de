/*
 * Polls a remote job by its id and then passes the row on to the next execution step. process
 * reads the job id from the row and resets the row's values and child rows. When polling is on, it
 * keeps running the query that buildJobRequest returns until isComplete accepts the first
 * response. The row's Status becomes "True" on completion and "Unknown" when polling is off or no
 * complete response was stored. onResult handles a finished job, and forwardOrFinish either hands
 * the row to the delegate or, on the last step, finishes the context.
 */
package VelviMex;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public abstract class AbstractJobPoller
  implements ResponseStream
{
  /**
   * Taken from the context's "connection" attribute at construction; the cast fails if that
   * attribute holds another type.
   */
  protected final DataConnection connection;
  protected final ExecutionStep delegate;
  protected final String jobIdField;
  protected final boolean pollEnabled;
  protected final int maxAttempts;
  /**
   * Only consulted when there is no delegate; then true makes this step finish the context.
   */
  protected final boolean finishOnEnd;
  
  public AbstractJobPoller(ExecutionContext context, ExecutionStep delegate, boolean pollEnabled, int maxAttempts, boolean isLast)
    throws ProtocolException
  {
    // Uses "JobId" as the column holding the job id.
    this(context, delegate, "JobId", pollEnabled, maxAttempts, isLast);
  }
  
  public AbstractJobPoller(ExecutionContext context, ExecutionStep delegate, String jobIdField, boolean pollEnabled, int maxAttempts, boolean isLast)
    throws ProtocolException
  {
    this.connection = ((DataConnection)context.getAttribute("connection"));
    this.delegate = delegate;
    this.jobIdField = jobIdField;
    this.pollEnabled = pollEnabled;
    this.maxAttempts = maxAttempts;
    finishOnEnd = isLast;
  }
  
  @Override
  public void prepare(QueryContext2 context)
    throws ProtocolException
  {
    if (delegate != null) {
      delegate.prepare(context);
    }
  }
  
  @Override
  public void process(ExecutionContext context)
    throws ProtocolException
  {
    // A null or empty job id skips the row: nothing is reset, forwarded or finished.
    String jobId = context.getRow().getString(jobIdField);
    if (StringUtils.isNullOrEmpty(jobId)) {
      return;
    }
    // The incoming values are dropped so the delegate starts from JobId and Status only.
    context.getRow().setValues(new HashMap());
    context.getRow().setRows(new Vector());
    context.getRow().put("JobId", jobId);
    if (!pollEnabled)
    {
      context.getRow().put("Status", "Unknown");
      forwardOrFinish(context);
      return;
    }
    SelectBlock block = buildJobRequest(jobId);
    Hashtable options = new Hashtable();
    options.put(StringUtils.toKey("UseBulkApi"), StringUtils.box(false));
    // One-element array lets the lambda hand the complete response out; it stays null unless an
    // attempt saw a complete job.
    final ValueMap[] finalResponse = new ValueMap[1];
    // An incomplete job throws, so the query is run again until the job is done
    RetryHelper.retry(connection, () -> {
      ValueMap[] responses = ShopifyApiHelper.select(connection, options, new DmlStatement(block));
      // An empty response returns without throwing and stores nothing, so the row later gets
      // Status "Unknown".
      if (responses.length == 0) {
        return;
      }
      if (isComplete(responses[0]))
      {
        finalResponse[0] = responses[0];
        return;
      }
      throw ExceptionFactory.fromError(new ErrorInfo2("Polling operation is not complete."));
    }, null, ShopifyApiHelper.getBatchSize(context), Integer.MAX_VALUE, maxAttempts);
    ValueMap result = finalResponse[0];
    // Null means no attempt stored a complete response.
    if (result == null)
    {
      context.getRow().put("Status", "Unknown");
      forwardOrFinish(context);
      return;
    }
    context.getRow().put("Status", "True");
    onResult(context, result);
  }
  
  protected abstract SelectBlock buildJobRequest(String paramString);
  
  protected abstract boolean isComplete(ValueMap paramValueMap)
    throws ProtocolException;
  
  /**
   * The default ignores the complete response and only forwards the row; override it to use that
   * response.
   */
  protected void onResult(ExecutionContext context, ValueMap result)
    throws ProtocolException
  {
    forwardOrFinish(context);
  }
  
  private void forwardOrFinish(ExecutionContext context)
    throws ProtocolException
  {
    // The delegate takes priority over finishOnEnd; with neither set, the row is left as it is.
    if (delegate != null) {
      delegate.process(context);
    } else if (finishOnEnd) {
      context.finish();
    }
  }
}
