/*
 * Abstract InputStream subtype that declares no members of its own.
 */
package VelviMex;

import java.io.InputStream;

public abstract class ExtendedInputStream extends InputStream {
}
