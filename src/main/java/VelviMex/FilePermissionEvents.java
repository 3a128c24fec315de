package VelviMex;

/**
 * Events of a FilePermissionImpl.
 */
public interface FilePermissionEvents
{
  /**
   * Progress is reported as a percentage.
   */
  void onProgress(int percentDone);
}
