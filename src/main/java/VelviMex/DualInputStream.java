/*
 * Reads from a source stream through one of two readers chosen once by the constructor: mode 0
 * gets a PlainStream and any other mode a PackedStream. Both read methods forward to whichever
 * reader was built. close closes the source only when closeSource was set, and turns an
 * IOException from it into an InvalidArgumentException.
 */
package VelviMex;

import java.io.IOException;
import java.io.InputStream;

public class DualInputStream extends InputStream {

    @Override
    public int read() throws IOException {
        // This is the same mode test the constructor uses, so the reader used here is always the
        // one that was created; the other reader field stays null.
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
     * Reads source as it is (mode 0) or unpacked (any other mode); closeSource says whether close
     * closes the source.
     */
    public DualInputStream(InputStream source, int mode, boolean closeSource) {
        this.source = source;
        this.mode = mode;
        this.closeSource = closeSource;
        if (mode == 0) {
            this.plainStream = new PlainStream(source);
        } else {
            this.packedStream = new PackedStream(source);
        }
    }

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
