package VelviMex;

/**
 * Listener of FilePermissionWrapper: the same events as FilePermissionEvents.
 */
public interface FilePermissionListener extends FilePermissionEvents
{
}
