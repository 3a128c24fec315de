package VelviMex;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An implementation of {@link RowBuffer} which performs an external sort on the data set. Rows are collected in
 * chunks; each full chunk is sorted by its sort keys and stored, and the chunks are merged when the rows are read.
 */
class SortingRowBuffer  extends RowBufferBase  implements  RowBuffer {
    /** The sort settings and storage used by this buffer. */
    private SortContext config;

    /** A list of sorting key values for all rows in the current chunk. */
    private ArrayList<SortKey> sortKeys;

    /** A list of row values for all rows in the current chunk. */
    private ArrayList<DataRow> rowValues;

    /** The stored chunks. */
    private ArrayList<Chunk> chunks;

    /** The row sequence created by this object during the last {@link #getRows(int)} call. */
    private SortedRowSequence currentResult;

    /**
     * Prepares the buffer for use.
     *
     * @param config    the sort settings for this buffer.
     */
    @Override
    public void init(SortContext config
    ) throws Exception {

        this.config = config;
        sortKeys = new ArrayList<SortKey>();
        rowValues = new ArrayList<DataRow>();
        chunks = new ArrayList<Chunk>();
        currentResult = null;
    }

    /**
     * Adds one row with its sort key to the buffer.
     *
     * @param sortKey   the row sort key values.
     * @param rowValue  the row values.
     */
    @Override
    public void add(SortKey sortKey,
                 DataRow rowValue
    ) throws Exception {

        config.getMonitor().checkCancelled();

        sortKeys.add(sortKey);
        rowValues.add(rowValue);

        // When the chunk fills, it is sorted and written out, so memory holds at most one chunk of
        // rows.
        if (config.isChunkFull(sortKeys.size())) {
            // We've reached the end of this chunk. Save it and begin a new chunk.
            flushChunk();
        }
    }

    @Override
    public Collection<DataRow> getRows(int numRows) throws Exception {
        // flush to last chunk if necessary.
        if (sortKeys.size() > 0) {
            // Rows still in memory form the final chunk before the merge reads them.
            flushChunk();
        }

        // Only the newest sequence is kept, and that is the one close() closes.
        currentResult = createResult(numRows);
        return currentResult;
    }

    @Override
    public SortedRows getSortedRows(int numRows) throws Exception {
        // sortKeys is null after close(), so a closed buffer returns an empty result.
        if (sortKeys == null) {
            return new SortedRows(new ArrayList<DataRow>(), new ArrayList<SortKey>());
        }
        // flush to last chunk if necessary.
        if (sortKeys.size() > 0) {
            flushChunk();
        }

        ArrayList<DataRow> dataRows = new ArrayList<DataRow>();
        ArrayList<SortKey> sortKeys = new ArrayList<SortKey>();

        int numChunks = chunks.size();
        ArrayList<PageReader> pageSources =
                new ArrayList<PageReader>();
        int[] numPages = new int[numChunks];

        PageStore pageSource = config.getPageStore();

        for (int i = 0; i < numChunks; i++) {
            PageReader s = pageSource.openReader(chunks.get(i));
            pageSources.add(s);
            numPages[i] = s.getPageCount();
        }

        // Rows come out in merged key order across all stored chunks.
        MergedRowIterator rows = new MergedRowIterator(pageSources, numPages, config, numRows);

        try {
            while (rows.hasNext()) {
                sortKeys.add(rows.nextKey());
                dataRows.add(rows.nextRow());
            }
        } finally {
            // Readers are closed even if the merge throws.
            for (int i = 0; i < pageSources.size(); i++) {
                pageSources.get(i).close();
            }
        }

        return new SortedRows(dataRows, sortKeys);
    }

    @Override
    public void close() {
        // The result sequence is closed before the page store it reads from.
        if (currentResult != null) {
			currentResult.close();
            currentResult = null;
        }
        if (config != null) {
            PageStore pageSource = config.getPageStore();
            pageSource.close();
            config = null;
        }

        // Nulling the lists marks the buffer as closed; getSortedRows checks sortKeys for this.
        sortKeys = null;
        rowValues = null;
        chunks = null;
    }

    @Override
    protected int compare(int rowA, int rowB) {
        SortKey keyValA = sortKeys.get(rowA);
        SortKey keyValB = sortKeys.get(rowB);

        if (keyValA == null) {
            // A null key sorts first; two null keys compare equal.
            return keyValB == null ? 0 : -Integer.MAX_VALUE;
        }

        return config.getComparator().compare(keyValA, keyValB);
    }

    @Override
    protected void swap(int rowA, int rowB) {
        SortKey tmp;

        // Keys and rows are swapped together so index i of both lists stays the same row.
        tmp = sortKeys.get(rowA);
        sortKeys.set(rowA, sortKeys.get(rowB));
        sortKeys.set(rowB, tmp);

        DataRow dtmp;

        dtmp = rowValues.get(rowA);
        rowValues.set(rowA, rowValues.get(rowB));
        rowValues.set(rowB, dtmp);
    }

    private void flushChunk() throws Exception {
        // Sort the values in the current chunk for storage.
        sort(sortKeys.size());

        // Encode the values in the current chunk into a chunk buffer.
        PageStore pageSource = config.getPageStore();
        RowSerializer pageSink = config.getSerializer();
        Chunk buffer = pageSource.createChunk();
        int numRows = sortKeys.size();
        buffer.start(numRows);

        for (int i = 0; i < numRows; i++) {
            pageSink.writeKey(buffer, sortKeys.get(i));
            pageSink.writeRow(buffer, rowValues.get(i));
        }

        buffer.finish();

        chunks.add(buffer);

        // The lists are emptied only after the chunk has been written.
        sortKeys.clear();
        rowValues.clear();

        // Tells the sort context that one more chunk has been stored.
        config.chunkWritten();
    }

    private SortedRowSequence createResult(int numRows) throws Exception {
        int numChunks = chunks.size();
        ArrayList<PageReader> pageSources =
                new ArrayList<PageReader>();
        int[] numPages = new int[numChunks];

        PageStore pageSource = config.getPageStore();
        for (int i = 0; i < numChunks; i++) {
            PageReader s = pageSource.openReader(chunks.get(i));
            pageSources.add(s);
            numPages[i] = s.getPageCount();
        }

        return new SortedRowSequence(pageSources, numPages, config, numRows);
    }
}
