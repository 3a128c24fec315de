package VelviMex;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The state of one bulk change run (kept in the chain state as BulkCUDContext): the JSONL
 * variables buffered for the next staged upload, their size in UTF-8 bytes, and the staged
 * upload paths made so far.
 */
public class BulkContext
{
	private final BulkStrategy strategy;
	private final StringBuilder content = new StringBuilder();
	private final ArrayList<String> uploads = new ArrayList<String>();
	private final ArrayList<int[]> groups = new ArrayList<int[]>();
	private long size;
	private int fileIndex;
	private ResultCollector collector;

	public BulkContext(BulkStrategy strategy)
	{
		this.strategy = strategy;
	}

	/** Whether the rows go through Shopify's bulk operations. */
	public boolean isBulkMode()
	{
		return strategy == BulkStrategy.API || strategy == BulkStrategy.COMBINED;
	}

	/** Adds text to the buffer; utf8Len is its length in UTF-8 bytes (-1: count it here). */
	public void append(String text, int utf8Len)
	{
		content.append(text);
		size += utf8Len >= 0 ? utf8Len : text.getBytes(StandardCharsets.UTF_8).length;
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

	/** Empties the buffer (after its text went into an upload). */
	public void flush()
	{
		content.setLength(0);
		size = 0;
	}

	/** The number of the next upload file, from 0. */
	public int nextFileIndex()
	{
		return fileIndex++;
	}

	/** The log of the row groups of the run: the context itself. */
	public BulkContext getWriter()
	{
		return this;
	}

	/** Records that the group at the index (from 0) holds that many rows. */
	public void record(int rows, int group)
	{
		groups.add(new int[] { rows, group });
	}

	/** The row groups recorded, each { rows, index }, in order. */
	public ArrayList<int[]> getGroups()
	{
		return groups;
	}

	public void addUpload(String stagedUploadPath)
	{
		uploads.add(stagedUploadPath);
	}

	public ArrayList<String> getUploads()
	{
		return uploads;
	}

	/** The result collector of the run: made on first use, then shared by all its requests. */
	public ResultCollector createCollector()
	{
		if (collector == null)
			collector = new ResultCollector(strategy);
		return collector;
	}
}
