package VelviMex;

/**
 * Events of {@link KeyStoreConfig} to its user.
 */
public interface KeyStoreListener
{
  void statusChanged(int eventId, String text);

  void progressChanged(long bytesComplete, int percent);
}
