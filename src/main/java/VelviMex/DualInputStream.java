package VelviMex;

import java.io.IOException;
import java.io.InputStream;

/**
 * Passes reads to the plain stream when mode is 0, and to the packed stream for any other mode.
 */
public class DualInputStream extends InputStream {

    @Override
    public int read() throws IOException {
        if (mode == 0) {
            return this.plainStream.read();
        } else {
            return this.packedStream.read();
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (mode == 0) {
            return this.plainStream.read(b, off, len);
        } else {
            return this.packedStream.read(b, off, len);
        }
    }

    private int mode;
    private PlainStream plainStream;
    private PackedStream packedStream;
    private InputStream source;
    private boolean closeSource;

    /**
     * Closes the underlying source only when closeSource is set. An IOException is rethrown as an
     * unchecked exception.
     */
    public void close() {
        if (this.closeSource) {
            try {
                this.source.close();
            } catch (IOException e) {
                throw new InvalidArgumentException(e);
            }
        }
    }
}
