package VelviMex;

/**
 * The byte-array helpers under the name some callers use; see {@link ByteUtils}.
 */
public class ByteArrays extends ByteUtils {
}
