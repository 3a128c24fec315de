package VelviMex;

/**
 * The shared string helpers under the name some callers use; see {@link StringUtils}.
 */
public class StringHelper extends StringUtils {
}
