package VelviMex;

/**
 * One link of a chain of record filters: accept sets matched[0] when the record passes this
 * filter, and lines of the records are handed to writeLine.
 */
public interface LogRecordFilter {

    /**
     * matched is an array so accept can report a result without returning one.
     */
    void accept(byte[] data, String category, String source, String target, boolean[] matched);

    void writeLine(String line);

}
