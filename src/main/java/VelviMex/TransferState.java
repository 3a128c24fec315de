/*
 * Holds the state of one transfer: an optional byte buffer, offsets and byte counters, and the
 * local stream being written to or read from. A download gets its output from openForDownload or
 * setOutput. openForUpload returns an input stream that setInput can hold. close flushes and
 * releases whichever stream is held. closeOnFinish, set by each opener, decides whether close
 * closes the stream or only drops it, so streams supplied by the caller can stay open.
 */
package VelviMex;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class TransferState
{
    private byte[] data;
    /**
     * Offset to resume from; when it is above 0, openForDownload appends and requires the file to
     * exist.
     */
    private long startByte;
    private long transferredBytes;
    private long chunkSize;
    private long sentBytes;
    private long receivedBytes;
    private long totalBytes;
    private long lastOffset;
    private long lastLength;
    /**
     * Starts true; the openers set it to false and close sets it back.
     */
    private boolean closed;
    private OutputStream output;
    private InputStream input;
    /**
     * Whether close closes the stream or only flushes and drops it; it is true for streams opened
     * here.
     */
    private boolean closeOnFinish;
    private TransferListener listener;
    private String remoteName;
    private String localPath;
    public TransferMetadata metadata;
    public long position;
    
    public void setData(final byte[] data) {
        this.data = data;
    }
    
    public byte[] getData() {
        return this.data;
    }
    
    public long getStartByte() {
        return this.startByte;
    }
    
    public void setStartByte(final long startByte) {
        this.startByte = startByte;
    }
    
    public long getTransferredBytes() {
        return this.transferredBytes;
    }
    
    public void setTransferredBytes(final long transferredBytes) {
        this.transferredBytes = transferredBytes;
    }
    
    public long getChunkSize() {
        return this.chunkSize;
    }
    
    public void setChunkSize(final long chunkSize) {
        this.chunkSize = chunkSize;
    }
    
    public long getLastOffset() {
        return this.lastOffset;
    }
    
    public void setLastOffset(final long lastOffset) {
        this.lastOffset = lastOffset;
    }
    
    public long getLastLength() {
        return this.lastLength;
    }
    
    public void setLastLength(final long lastLength) {
        this.lastLength = lastLength;
    }
    
    public long getTotalBytes() {
        return this.totalBytes;
    }
    
    public void setTotalBytes(final long totalBytes) {
        this.totalBytes = totalBytes;
    }
    
    public OutputStream getOutput() {
        return this.output;
    }
    
    public InputStream getInput() {
        return this.input;
    }
    
    public boolean isClosed() {
        return this.closed;
    }
    
    public TransferListener getListener() {
        return this.listener;
    }
    
    public void setListener(final TransferListener listener) {
        this.listener = listener;
    }
    
    public long getSentBytes() {
        return this.sentBytes;
    }
    
    /**
     * The sent and received counters only grow; nothing in this class resets them.
     */
    public void addSentBytes(final long n) {
        this.sentBytes += n;
    }
    
    public long getReceivedBytes() {
        return this.receivedBytes;
    }
    
    public void addReceivedBytes(final long n) {
        this.receivedBytes += n;
    }
    
    public void setRemoteName(final String remoteName) {
        this.remoteName = remoteName;
    }
    
    public String getRemoteName() {
        return this.remoteName;
    }
    
    public void setLocalPath(final String localPath) {
        this.localPath = localPath;
    }
    
    public String getLocalPath() {
        return this.localPath;
    }
    
    /**
     * Starts closed with every counter at 0; remoteName and data are assigned last, over the
     * defaults.
     */
    TransferState(final String remoteName, final byte[] data) {
        super();
        this.data = null;
        this.startByte = 0L;
        this.transferredBytes = 0L;
        this.chunkSize = 0L;
        this.sentBytes = 0L;
        this.receivedBytes = 0L;
        this.totalBytes = 0L;
        this.lastOffset = 0L;
        this.lastLength = 0L;
        this.closed = true;
        this.output = null;
        this.input = null;
        this.closeOnFinish = true;
        this.listener = null;
        this.remoteName = "";
        this.localPath = "";
        this.metadata = new TransferMetadata();
        this.position = 0L;
        this.remoteName = remoteName;
        this.data = data;
    }
    
    /**
     * Flush and close errors are swallowed, so close always finishes and marks the state closed; a
     * second call only sets closed. Only output is flushed.
     */
    public void close() {
        if (this.output != null) {
            try {
                this.output.flush();
            }
            catch (IOException ex) {}
            if (this.closeOnFinish) {
                try {
                    this.output.close();
                }
                catch (IOException ex2) {}
            }
            this.output = null;
        }
        if (this.input != null) {
            if (this.closeOnFinish) {
                try {
                    this.input.close();
                }
                catch (IOException ex3) {}
            }
            this.input = null;
        }
        this.closed = true;
    }
    
    /**
     * An existing file with overwrite off and startByte 0 is an error (1108), and startByte above
     * 0 requires the file to exist (1107). The file is opened for appending unless overwrite is on
     * and startByte is 0. So overwrite=false on a missing file creates it, and overwrite=true with
     * startByte 100 appends to it.
     */
    public void openForDownload(final String localPath, final boolean overwrite) throws InvalidArgumentException {
        if (localPath.length() > 0) {
            final File file = new File(localPath);
            if (!overwrite && file.exists() && this.startByte == 0L) {
                throw new InvalidArgumentException(1108, "Cannot download file: LocalFile exists and Overwrite is set to false.");
            }
            if (this.startByte > 0L && !file.exists()) {
                throw new InvalidArgumentException(1107, "Cannot download file: LocalFile does not exist and StartByte > 0");
            }
            try {
                this.output = new BufferedOutputStream(new FileOutputStream(localPath, !overwrite || this.startByte > 0L));
            }
            catch (IOException ex) {
                final String string = "Cannot create file: " + InvalidArgumentException.describe(ex);
                throw new InvalidArgumentException(306, string);
            }
        }
        // An empty path opens nothing, but the state is still marked open with output left
        // unchanged.
        this.localPath = localPath;
        this.closeOnFinish = true;
        this.closed = false;
    }
    
    /**
     * Opens the file at s for reading. array[0] receives the whole file length, not reduced by the
     * skip, and n bytes are skipped when n is above 0 to resume.
     */
    public static InputStream openForUpload(final String s, final long[] array, final long n) throws InvalidArgumentException {
        InputStream input = null;
        if (s.length() == 0) {
            throw new InvalidArgumentException(1107, "You must set LocalFile or UploadStream before attempting to upload.");
        }
        final File file = new File(s);
        if (!file.exists()) {
            throw new InvalidArgumentException(1107, "Cannot upload file: LocalFile does not exist.");
        }
        array[0] = file.length();
        try {
            input = new FileInputStream(s);
        }
        catch (IOException ex) {
            final String string = "Cannot open LocalFile: " + InvalidArgumentException.describe(ex);
            throw new InvalidArgumentException(303, string);
        }
        if (n > 0L) {
            try {
                input.skip(n);
            }
            catch (IOException ex2) {
                final String string2 = "Cannot seek into LocalFile: " + InvalidArgumentException.describe(ex2);
                throw new InvalidArgumentException(303, string2);
            }
        }
        return input;
    }
    
    /**
     * Takes a stream from the caller; closeOnFinish false leaves it open after close.
     */
    public void setOutput(final OutputStream output, final boolean closeOnFinish) {
        this.closed = false;
        this.output = output;
        this.closeOnFinish = closeOnFinish;
    }
    
    /**
     * Also resets transferredBytes to 0 for the new input.
     */
    public void setInput(final String localPath, final InputStream input, final boolean closeOnFinish) {
        this.localPath = localPath;
        this.closed = false;
        this.input = input;
        this.closeOnFinish = closeOnFinish;
        this.transferredBytes = 0L;
    }
}
