package VelviMex;

/**
 * The application host a component runs in, which maps virtual paths ("~/...") to files.
 */
interface AppHost
{
  /**
   * Maps a virtual path such as "~/x" to a file path.
   */
  String mapPath(String path);
}
