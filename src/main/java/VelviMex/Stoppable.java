/*
 * Anything that can be shut down through a single method that may throw.
 */
package VelviMex;

public interface Stoppable {
  void shutdown() throws Exception;
}
