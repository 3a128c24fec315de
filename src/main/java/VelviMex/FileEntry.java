package VelviMex;

/**
 * One entry of a directory listing ({@link FileSystem#listDir}).
 */
public class FileEntry
{
}
