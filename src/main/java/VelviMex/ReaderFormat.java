package VelviMex;

/**
 * The form of a response a reader reads: one JSON document, or JSON lines (one document a line,
 * as bulk operation results come).
 */
public enum ReaderFormat
{
	/**
	 * JSON reads the whole body as one document; JSONL reads each line as its own document.
	 */
	JSON, JSONL
}
