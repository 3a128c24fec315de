package VelviMex;

// track the state of an individual request
class RequestState {
  /**
   * Only the slot is read back; the status starts at 0 and the error stays null until a setter
   * runs.
   */
  private Query connection;
  private int status, slot;
  private Exception error;

  public RequestState(Query connection, int slot) {
    this.connection = connection;
    this.slot = slot;
    this.status = 0;
  }

  // set the status of the request
  public void setStatus(int status) {
    this.status = status;
  }

  // set any errors that occurred
  public void setError(Exception error) {
    this.error = error;
  }
  
  // retrieve the status of the request
  public int getStatus() {
    return status;
  }

  // retrieve any errors that occurred
  public Exception getError() {
    return error;
  }

  // retrieve the slot for the request
  public int getSlot() {
    return slot;
  }

}
