/*
 * Groups one inner state and two counters, so a single reset call clears all three.
 */
package VelviMex;

class SessionState {
  public InnerState inner = new InnerState();
  public Counter outerA = new Counter();
  public Counter outerB = new Counter();

  public void reset() {
    inner.reset();
    outerA.reset();
    outerB.reset();
  }
}
