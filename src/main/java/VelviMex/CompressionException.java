/*
 * Signals corrupt compressed input as a DataFormatException that always carries the same message.
 */
package VelviMex;

public class CompressionException extends DataFormatException {
    public CompressionException() {
        super("Compressed data is corrupt");
    }
}
