package VelviMex;

/**
 * The operation interface under the name some callers use; see {@link MetadataLoader}.
 */
public interface AuthHandler extends MetadataLoader
{
}
