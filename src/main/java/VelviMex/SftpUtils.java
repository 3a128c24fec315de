package VelviMex;

import java.io.File;

/**
 * Helpers of the SFTP server.
 */
class SftpUtils
{
  /** A root directory is valid when it names an existing folder. */
  public static boolean isValidPath(String path)
  {
    return new File(path).isDirectory();
  }

  /** Extended attributes of a file, as text. */
  public static String getExtensions(FileAttributes attributes)
  {
    return attributes.extensions;
  }

  public static void setExtensions(FileAttributes attributes, String extensions)
  {
    attributes.extensions = extensions == null ? "" : extensions;
  }
}
