package VelviMex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Access to files by path; a card name selects the store where an implementation has several.
 */
public interface FileSystem
{
  String resolvePath(String path) throws IOException;

  long getLastModified(String path) throws IOException;

  InputStream openRead(String path, String cardName, boolean flag) throws IOException;

  OutputStream openWrite(String path, String cardName, boolean append) throws IOException;

  /**
   * Declares no IOException, so a failed delete is not reported by an exception.
   */
  void delete(String path);

  FileEntry[] listDir(String path, String cardName, String filter) throws IOException, ProtocolException;

  boolean exists(String path, String cardName) throws IOException, ProtocolException;

  /** "file" or "dir". */
  String fileOrDir(String path, String cardName) throws IOException, ProtocolException;

  String getParentDirName(String path) throws IOException, ProtocolException;
}
