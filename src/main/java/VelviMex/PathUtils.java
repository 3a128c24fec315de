package VelviMex;

import java.io.File;

/**
 * File path helpers.
 */
class PathUtils
{
  /** The relative path resolved under the base folder. */
  public static String combine(String base, String relative)
  {
    // Uses the platform separator; a null base gives the relative path alone.
    return new File(base, relative).getPath();
  }
}
