package VelviMex;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The state of one bulk change run (kept in the chain state as BulkCUDContext): the JSONL
 * variables buffered for the next staged upload, their size in UTF-8 bytes, and the staged
 * upload paths made so far. The batches of the run only buffer their lines; the strategy flushes
 * the context before the last batch runs, whose statement then uploads what is left and runs the
 * bulk mutations of all the uploads.
 */
public class BulkContext
{
	private final BulkStrategy strategy;
	private final StringBuilder content = new StringBuilder();
	private final ArrayList<String> uploads = new ArrayList<String>();
	private long size;
	private int fileIndex;
	/**
	 * Set only by flush; nothing in this class clears it again.
	 */
	private boolean sending;
	private ResultCollector collector;

	public BulkContext(BulkStrategy strategy)
	{
		this.strategy = strategy;
	}

	/** Whether the rows go through Shopify's bulk operations and the run is flushed: its uploads are to be sent now. */
	public boolean isBulkMode()
	{
		// Needs both a flush and a strategy that uses bulk operations; NONE and AGGREGATE never
		// qualify.
		return sending && (strategy == BulkStrategy.API || strategy == BulkStrategy.COMBINED);
	}

	/** Adds a line to the buffer; utf8Len is its length in UTF-8 bytes (-1: count it here). */
	public void append(String text, int utf8Len)
	{
		// Empty text adds neither a line nor its newline byte to the size.
		if (text.isEmpty())
			return;
		content.append(text).append('\n');
		// The +1 counts the newline; e.g. "é" with utf8Len -1 adds 3 bytes, 2 for the letter and 1
		// for the newline.
		size += (utf8Len >= 0 ? utf8Len : text.getBytes(StandardCharsets.UTF_8).length) + 1;
	}

	public String getContent()
	{
		return content.toString();
	}

	/** The size of the buffered text in UTF-8 bytes. */
	public long getSize()
	{
		return size;
	}

	/** Marks the run for sending: the statement that runs next uploads the rest and runs the bulk mutations. */
	public void flush()
	{
		sending = true;
	}

	/** The number of the next upload file, from 0. */
	public int nextFileIndex()
	{
		// Post-increment: the first call gives 0, the next 1.
		return fileIndex++;
	}

	/** The writer of the results of the row groups: the context itself. */
	public BulkContext getWriter()
	{
		return this;
	}

	/** Writes the results of the group at the index (from 0), which holds that many rows (LastResultInfo). */
	public void record(int rows, int group) throws ProtocolException
	{
		createCollector().selectGroup(rows, group);
	}

	/** Records an upload of the buffered text, which is emptied. */
	public void addUpload(String stagedUploadPath)
	{
		uploads.add(stagedUploadPath);
		// Content and size are reset together so getSize keeps matching the buffered text.
		content.setLength(0);
		size = 0;
	}

	public ArrayList<String> getUploads()
	{
		// The list itself is returned, not a copy.
		return uploads;
	}

	/** The result collector of the run: made on first use, then shared by all its requests. */
	public ResultCollector createCollector()
	{
		// Made on first use, so a run that never records results creates no collector.
		if (collector == null)
			collector = new ResultCollector(strategy);
		return collector;
	}
}
