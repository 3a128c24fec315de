/*
 * Response handler that writes a Success flag for each handled request with at least one non-empty
 * watched field, and a failure record with Details for non-fatal errors. The watched fields are
 * the arguments of type 3 or 4, and Success and Details are only written when both are named among
 * the arguments. When isBuffering is overridden to return true, handled responses are collected
 * and written later by flushBuffered or complete; any error discards that buffer.
 */
package VelviMex;

import java.util.ArrayList;
import java.util.Vector;

public class StatusResponseHandler implements ResponseHandler {
  protected final String name;
  protected final ArrayList<String> fieldNames;
  protected final boolean successEnabled;
  private ArrayList<DataRecord> pending;

  public StatusResponseHandler(ArgumentList arguments) throws OperationException {
    fieldNames = new ArrayList<String>();
    // Argument 0 is the name; the loop also starts at 0, so it is watched too when its type is 3
    // or 4.
    name = arguments.getString(0);

    for(int i = 0; i < arguments.size(); ++i) {
      int type = arguments.getType(i);
      if(type == 4 || type == 3) {
        fieldNames.add(arguments.getArgument(i));
      }
    }

    successEnabled = arguments.hasArgument("Success") && arguments.hasArgument("Details");

    // isBuffering runs inside the constructor, so an override must not rely on subclass fields,
    // which are still unset here.
    if (isBuffering()) {
      pending = new ArrayList<DataRecord>();
    }
  }

  @Override
  public void init(PageContext context) throws OperationException {
  }

  protected boolean isBuffering() {
    return false;
  }

  @Override
  public void handle(OperationContext context) throws OperationException {
    if(!hasNonEmptyField(context)) {
      return;
    }

    // Buffered mode copies the request's name and a clone of its rows onto the response, marks it
    // complete and keeps it for flushBuffered.
    if (pending != null) {
      DataRecord original = context.getRequest();
      DataRecord handled = context.getResponse();
      handled.setComplete(true);
      handled.setName(original.getName());
      handled.setRows((Vector)original.getRows().clone());
      pending.add(handled);
    } else {
      writeSuccess(context);
    }
  }

  protected boolean hasNonEmptyField(OperationContext context) throws OperationException {
    DataRecord result = context.getRequest();

    for(String fieldName : fieldNames) {
      String v = result.getString(fieldName, 0);

      if(!TextUtil.isEmpty(v)) {
        return true;
      }
    }

    return false;
  }

  public void writeSuccess(OperationContext context) throws OperationException {
    if (successEnabled) {
      context.setField("Success", TextUtil.fromBoolean(true));
    }

    context.flush();
  }

  public void handleError(OperationContext context, OperationException ex) throws OperationException {
    if (ex == null) {
      return;
    }

    // Any error drops buffered results, so a later flushBuffered writes nothing.
    pending = null;

    if (isFatal(ex)) {
      throw ex;
    }

    context.getRequest().removeField("*");
    writeError(context, ex);
  }

  /**
   * Without Success and Details every error is rethrown; with them, fatal, retryable and
   * recoverable errors still are.
   */
  private boolean isFatal(OperationException ex) {
    return !successEnabled ||
           ExceptionFactory.isFatal((Exception)ex) ||
           ExceptionFactory.isRetryable((Exception)ex) ||
           ExceptionFactory.isRecoverable((Exception)ex);
  }

  public void writeError(OperationContext context, OperationException ex) throws OperationException {
    context.setField("Success", TextUtil.fromBoolean(false));
    context.setField("Details", TextUtil.fromException(ex));

    context.flush();
  }

  public void flushBuffered(OperationContext context) throws OperationException {
    if (pending == null) return;

    // Each buffered result is loaded into the current request in turn and written through
    // writeSuccess, so Success is set per result when enabled.
    for (DataRecord result : pending) {
      DataRecord request = context.getRequest();
      request.setName(result.getName());
      request.setRows(result.getRows());

      writeSuccess(context);
    }

    pending = null;
  }

  /** Writes the buffered results (see flushBuffered); the name the JSON operations call. */
  public void complete(ExecutionContext context) throws OperationException {
    flushBuffered((OperationContext) context);
  }

  /** Writes or throws the error (see handleError); the name the JSON operations call. */
  public void reportError(ExecutionContext context, BaseException ex) throws OperationException {
    // Other exception types are wrapped in an OperationException with the same code and message,
    // passing the original along.
    handleError((OperationContext) context, ex instanceof OperationException ? (OperationException) ex
        : new OperationException(ex.getCode(), ex.getMessage(), ex));
  }
}
