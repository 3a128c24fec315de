package VelviMex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Records Shopify user errors, top-level errors, and bulk status messages as
 * they stream in, and maps them onto the rows of the bulk operation.
 */
public class ResultCollector extends MutationResultHandler {

	private final HashMap<Integer, String> rowMessages;
	/**
	 * Holds each group's parent data keyed by group index; index 0 is the first group and later
	 * groups take the current size as key, so keys stay dense 0..n-1.
	 */
	private final HashMap<Integer, HashMap<ColumnDefinition2, String[]>> combinedRows = new HashMap<Integer, HashMap<ColumnDefinition2, String[]>>();
	private final BulkStrategy mode;
	/**
	 * Set once the first COMBINED group has been passed to the base handler; later groups are only
	 * stored.
	 */
	private boolean flushed = false;
	private final ArrayList<String> messages = new ArrayList<String>();
	private int lastLineNumber = 0;
	private int lineGroup = 0;
	private int scanIndex = 0;
	private int groupOffset = 0;
	/** The first line of the next group selected (API strategy). */
	private int lineOffset = 0;
	private boolean capturing;

	public ResultCollector(BulkStrategy operationMode) {
		mode = operationMode;
		rowMessages = new HashMap<Integer, String>();
	}

	/**
	 * The answer of a bulk operation's start: the rows of the pipeline's {@link ResultHandler}
	 * give the operation's id and status, and the first user or top-level error.
	 */
	private ResultPipeline pipeline;
	private String operationId;
	private String operationStatus;
	private String errorMessage;

	public ResultCollector(ResultPipeline pipeline) {
		this((BulkStrategy) null);
		this.pipeline = pipeline;
	}

	public ResultPipeline getPipeline() {
		return pipeline;
	}

	/** Reads the id, status and first error message off the rows the reader delivered. */
	public void apply(QueryContext2 info) throws ProtocolException {
		Object sink = pipeline == null ? null : pipeline.getSink();
		if (!(sink instanceof ResultHandler)) {
			return;
		}
		for (ValueMap row : ((ResultHandler) sink).getRows()) {
			for (String key : row.getKeys()) {
				String value = row.get(key);
				if (StringUtils.isEmpty(value)) {
					continue;
				}
				if (key.endsWith("/bulkOperation/id")) {
					operationId = value;
				} else if (key.endsWith("/bulkOperation/status")) {
					operationStatus = value;
				} else if (errorMessage == null && (key.endsWith("/userErrors/message") || key.startsWith("/json/errors/") && key.endsWith("/message"))) {
					errorMessage = value;
				}
			}
		}
	}

	public String getId() {
		return operationId;
	}

	public String getStatus() {
		return operationStatus;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setCapturing(boolean value) {
		capturing = value;
	}

	@Override
	public void dispatchRow(OperationContext parentTaskState, ValueMap record, AbstractMutationOperation connection, ArrayList<ColumnDefinition2> searchUsing, int masterIncrement, MutationType search_update, HashMap<ColumnDefinition2, String[]> parentData, boolean currentItem, SelectFields parentFields, FieldCollector childFields, int productMetafield) throws ProtocolException {
		if (mode == BulkStrategy.COMBINED) {
			if (!flushed) {
				// Only the first group goes to the base handler, and with null parent data; every
				// group, the first included, is replayed later through selectGroup by its index.
				combinedRows.put(0, parentData);

				super.dispatchRow(parentTaskState, record, connection, searchUsing, masterIncrement, search_update,
					null, currentItem, parentFields, childFields, productMetafield);

				flushed = true;
			} else {
				combinedRows.put(combinedRows.size(), parentData);
			}
		} else {
			super.dispatchRow(parentTaskState, record, connection, searchUsing, masterIncrement, search_update,
				parentData, currentItem, parentFields, childFields, productMetafield);
		}
	}

	@Override
	public void handleRecord(ValueMap record) throws ProtocolException {
		switch(mode) {
			case API: case COMBINED:
				collectLineMessage(record);
				break;
			default:
				collectRecord(record);
				break;
		}
	}

	private void collectRecord(ValueMap record) throws ProtocolException {
		// User error rows carry a repeat path containing "userErrors"; they become messages
		// instead of result rows.
		if(StringUtils.contains(record.get("_repeatpath"), "userErrors", true)) {
			collectMessage(record);
			return;
		} else if(capturing) {
			// A captured "Success" value is a comma list with one flag per line of the group; any
			// flag that is not true marks that line as a missing key.
			String[] values = StringUtils.split(record.get("Success"), true, ",", true);
			// Batch size is clamped to at least 1 so the line index is still distinct per group
			// when no batch size is set; for example, a batch size of 50 in group 2 maps flag 3 to
			// line 103.
			int numLinesPerGroup = Math.max(layout.getBatchSize(), 1);

			for(int i = 0; i < values.length; i++) {
				int index = groupOffset * numLinesPerGroup + i;
				boolean success = StringUtils.toBoolean(values[i], false);

				if (success) {
					rowMessages.put(index, null);
				} else {
					rowMessages.put(index, ErrorFactory2.getText("Key not found."));
				}
			}
		} else {
			records.add(record);
		}

		// The offset advances for every record except user error rows, so the line indexes of each
		// group follow from the order of arrival.
		groupOffset++;
	}

	private void collectMessage(ValueMap record) throws ProtocolException {
		//if the mode is aggregate, try to associate the error with all lines where the error occurs
		if(mode == BulkStrategy.AGGREGATE) {
			HashSet<Integer> lines = collectAggregateKeys(record);

			// A null set means no integer line index could be read from 'field', so the message
			// falls through to the shared list.
			if(lines != null) {
				for (Integer index : lines) {
					rowMessages.put(index, record.get("message"));
				}

				return;
			}
		}

		//if the mode is something else, or we couldn't determine exactly which lines were associated with
		//the message, save the message for all lines as fallback
		String message = record.get("message");
		messages.add(message);

		// Without line indexes, the message is copied onto every line of the current group.
		if(capturing) {
			int numLinesPerGroup = Math.max(layout.getBatchSize(), 1);

			for(int i = 0; i < numLinesPerGroup; i++) {
				int index = groupOffset * numLinesPerGroup + i;

				rowMessages.put(index, message);
			}
		}
	}

	private void collectLineMessage(ValueMap record) throws ProtocolException {
		// A message without a line number applies to the whole request rather than to one line
		// group.
		if(StringUtils.isEmpty(record.get("__lineNumber"))) {
			messages.add(record.get("message"));
		} else {
			//saves the message value specific to each line group, if any
			int lineNumber = StringUtils.toInt(record.get("__lineNumber"));

			//update the line group number when a new line appears
			if (lineNumber != lastLineNumber){
				lastLineNumber = lineNumber;
				lineGroup++;
			}

			//records with no message are kept as regular result records
			if (StringUtils.isEmpty(record.get("message"))) {
				records.add(record);
			} else if (mode == BulkStrategy.COMBINED && !StringUtils.isEmpty(record.get("field")) && StringUtils.contains(record.getAt("field", 0), ",", false)) {
				//if the record is an aggregate, as well as having a message, then we need to include it in this run
				records.add(record);
			} else {
				rowMessages.put(lineGroup, record.get("message"));
			}
		}
	}

	@Override
	protected void finish() throws ProtocolException {
		applyInsertPlan();

		super.finish();
	}

	@Override
	protected void finishAll() throws ProtocolException {
		applyInsertPlan();

		fillMessages();

		super.finishAll();
	}

	public void selectGroup(int count, int index) throws ProtocolException {
		//load the data from the given index
		columnMap = combinedRows.get(index);

		//process the messages differently depending on the mode
		switch (mode) {
			case COMBINED:
				applyCombined(count, index);

				break;
			default:
				// the group's own lines: the batches of the run come in order, a line for each row
				ArrayList<ValueMap> _records = records;
				HashMap<Integer, String> _rowMessages = new HashMap<Integer, String>(rowMessages);
				takeLines(count, _records, _rowMessages);

				fillMessages();

				super.finishAll();

				records = _records;
				rowMessages.clear();
				rowMessages.putAll(_rowMessages);
				lineOffset += count;

				break;
		}
	}

	/** Keeps the records and line messages of the count lines from lineOffset on, numbered from 0. */
	private void takeLines(int count, ArrayList<ValueMap> all, HashMap<Integer, String> allMessages) throws ProtocolException {
		records = new ArrayList<ValueMap>();
		for (ValueMap record : all) {
			int line = StringUtils.toInt(record.get("__lineNumber"));
			if (line >= lineOffset && line < lineOffset + count) {
				records.add(record);
			}
		}
		rowMessages.clear();
		for (Integer line : allMessages.keySet()) {
			if (line >= lineOffset && line < lineOffset + count) {
				rowMessages.put(line - lineOffset, allMessages.get(line));
			}
		}
		rowCount = count;
	}

	private void applyCombined(int count, int index) throws ProtocolException {
		//differentiate between the first group and the rest of the groups
		boolean firstGroup = (index == 0);

		if (firstGroup) {
			// Group scans restart at line 0 for the first group so takeGroupRows compares against
			// a fresh line number.
			lastLineNumber = 0;
		}

		//set the requested number of rows
		rowCount = count;

		//add results from the requested group, using the given batch number to find specific errors
		ArrayList<ValueMap> _records = records;

		// The full record list is swapped out for just this group's rows and restored after the
		// base handler has finished the group. A group with a line message takes none: its failed
		// line brought no records, and the records that follow are the next group's.
		records = rowMessages.containsKey(index) ? new ArrayList<ValueMap>() : takeGroupRows();

		applyInsertPlan();

		fillFromMessages(index);

		super.finishGroup(firstGroup);

		records = _records;
	}

	private void fillMessages() throws ProtocolException {
		//special logic to fill theme files
		if(StringUtils.areEqual("ThemeFiles", settings.getTableName())) {
			fillThemeFiles();
		} else if(rowMessages.size() != 0 ) {
			ArrayList<ValueMap> _records = new ArrayList<ValueMap>();
			int index = 0;

			// Rows are filled in line order: a line message wins, otherwise the next unused result
			// record is taken, and after the records run out the first top-level message, if any,
			// is used.
			for(int i = 0; i < rowCount; i++) {
				if(rowMessages.containsKey(i)) {
					String errorValue = rowMessages.get(i);
					String errorMessage = StringUtils.firstNonEmpty(formatError(errorValue), errorValue);

					_records.add(toResultRow(RecordFactory.create(), i, errorMessage));
				} else if(index < records.size() && records.get(index) != null) {
					_records.add(toResultRow(records.get(index), i, null));

					index++;
				} else {
					String errorMessage = messages.isEmpty() ? null : messages.get(0);

					_records.add(toResultRow(RecordFactory.create(), i, errorMessage));
				}
			}

			records = _records;
		}
	}

	private void fillThemeFiles() throws ProtocolException {
		ArrayList<ValueMap> _records = new ArrayList<ValueMap>();
		String[] filenames = columnMap.get(Names.find("Filename", columns));
		boolean[] successes = new boolean[filenames.length];

		for(ValueMap record : records) {
			int index = StringUtils.indexOf(filenames, record.get("Filename"));

			if(index != -1) {
				successes[index] = true;
			}
		}

		int batchSize = Math.max(layout.getBatchSize(), 1);
		int index = 0;
		String message = null;

		for(int i = 0; i < filenames.length; i++) {
			// A "theme does not exist" message is reused for the remaining failed files of the
			// same batch and cleared when a new batch starts.
			if(i % batchSize == 0) {
				message = null;
			}

			String value = null;

			//in case an error was not returned in the main list, try adding it from the root error node
			if(successes[i]) {
				_records.add(toResultRow(RecordFactory.create(), i, null));
			} else {
				if(message != null) {
					value = message;
				} else if(index < messages.size()) {
					value = messages.get(index);

					index++;

					if(StringUtils.contains(value, "theme does not exist", true)) {
						message = value;
					}
				}

				_records.add(toResultRow(RecordFactory.create(), i, value));
			}
		}

		records = _records;
	}

	private void fillFromMessages(int batchNumber) throws ProtocolException {
		//if a top-level error was specified, everything fails in the same group of lines
		if(messages.size() > 0) {
			//add error records and exit
			ArrayList<ValueMap> _records = new ArrayList<ValueMap>();

			_records.add(toResultRow(RecordFactory.create(), 0, messages.get(0)));

			records = _records;

			return;
		}

		//check for cases where line errors were returned as an aggregated 'field' property in order to populate each line's message
		HashSet<Integer> lines = null;

		//only the first record is checked for aggregated lines
		if(records != null && records.size() > 0) {
			lines = collectAggregateKeys(records.get(0));
		}

		//nothing to map without line messages or aggregated lines
		if(rowMessages.size() == 0 && lines == null) {
			return;
		}

		ArrayList<ValueMap> _records = new ArrayList<ValueMap>();

		for(int i = 0; i < rowCount; i++) {
			// A message stored under the group number fails every row of the group.
			if(rowMessages.containsKey(batchNumber)) {
				_records.add(toResultRow(RecordFactory.create(), i, rowMessages.get(batchNumber)));
			} else if(lines != null && lines.contains(i)) {
				_records.add(toResultRow(RecordFactory.create(), i, records.get(0).get("message")));
			} else {
				// Rows past the group's records get an empty record, as the base handler pads its rows.
				_records.add(toResultRow(i < records.size() ? records.get(i) : RecordFactory.create(), i, null));
			}
		}

		records = _records;
	}

	private void applyInsertPlan() throws ProtocolException {
		//check for cases where the returned product options might not be in the expected order
		if(mutationType == MutationType.INSERT) {
			//in case the options were returned in another order, we want to maintain the order provided in the request
			//to do this we associate each returned record to its corresponding line index by using the option names
			if(StringUtils.areEqual("ProductOptions", settings.getTableName())) {
				reorderProductOptions();
			} else if(StringUtils.areEqual("ProductOptionValues", settings.getTableName())) {
				buildOptionValues();
			}
		}
	}

	private void reorderProductOptions() throws ProtocolException {
		// The array is sized to the requested row count, so unmatched slots stay null and are
		// added to the list as nulls.
		ValueMap[] _records = new ValueMap[rowCount];

		for (int i = 0; i < records.size(); i++) {
			ValueMap record = records.get(i);

			//try to correlate each option to its position in the request
			if(byName && columnMap != null) {
				//use the option names as reference to correlate the records with the corresponding lines
				//in the resulting array
				int index = StringUtils.indexOf(columnMap.get(columns.find("Name")), record.get("Name"));

				if(index != -1) {
					_records[index] = record;
				}
			} else if(StringUtils.areEqual(record.get("Name"), headerNames.get("Name"))) {
				//otherwise keep only the option matching the requested name, as the first row
				_records[0] = record;

				break;
			}
		}

		records.clear();

		StringUtils.addAll(records, _records);
	}

	private void buildOptionValues() throws ProtocolException {
		ArrayList<ValueMap> _records = new ArrayList<ValueMap>();

		//slice the records to get only the most recent set of records,
		//copying the key fields of each one
		int offset = Math.max(records.size() - rowCount, 0);

		for(int i = offset; i < records.size(); i++) {
			ValueMap record = records.get(i);
			ValueMap supRecord = RecordFactory.create();

			for(int j = 0; j < keys.size(); j++) {
				String fieldName = keys.get(j).getName();

				supRecord.put(fieldName, record.get(fieldName));
			}

			_records.add(supRecord);
		}

		records = _records;
	}

	private HashSet<Integer> collectAggregateKeys(ValueMap record) throws ProtocolException {
		if(record == null) {
			return null;
		}

		HashSet<Integer> lines = null;

		//the first integer part of each 'field' value is taken as the line index
		for(int j = 0; j < record.count("field"); j++) {
			String[] values = StringUtils.split(record.getAt("field", j), true, ",", true);

			for(String value : values) {
				if(!StringUtils.isInteger(value)) {
					continue;
				}

				if(lines == null) {
					lines = new HashSet<Integer>();
				}

				lines.add(StringUtils.toInt(value));

				// Only the first integer in each 'field' value counts, so "2,name" yields line 2.
				break;
			}
		}

		return lines;
	}

	private ArrayList<ValueMap> takeGroupRows() throws ProtocolException {
		ArrayList<ValueMap> result = new ArrayList<ValueMap>();

		// The scan resumes at scanIndex and ends at the first record without a line number.
		for(int i = this.scanIndex, c = records.size(); i < c && !StringUtils.isEmpty(records.get(i).get("__lineNumber")); i++) {
			int lineNumber = StringUtils.toInt(records.get(i).get("__lineNumber"));

			//if it's time to move to another line group, exit
			if(lineNumber != lastLineNumber) {
				lastLineNumber = lineNumber;

				scanIndex = i;

				break;
			}

			//stop at lines which have failed
			if(rowMessages.containsKey(lineNumber)) {
				break;
			}

			result.add(records.get(i));

			if(i == c - 1) {
				// Once the last record is taken, scanIndex moves past the end so later calls
				// return nothing.
				scanIndex = c;
			}
		}

		return result;
	}

	@Override
	protected void verifyNoErrors() throws ErrorChainException {
		super.verifyNoErrors();

		// Only a message stored under line or group 0 is raised as an exception here.
		String errorMessage = rowMessages.get(0);

		if(!StringUtils.isEmpty(errorMessage)) {
			throw ExceptionFactory.create(ErrorFactory2.create(errorMessage));
		}
	}

	@Override
	protected void checkError(ProtocolException ex) throws ErrorChainException {
		String message = formatError(StringUtils.messageOf(ex));

		if (message != null) {
			throw ExceptionFactory.wrap(ex, ErrorFactory2.create(message));
		}

		super.checkError(ex);
	}

	private static String formatError(String message) {
		if(StringUtils.isEmpty(message)) {
			return null;
		}

		PatternMatch value = ShopifyBulkMutation.SMART_COLLECTION_ERRORS.match(message);

		if (value.found()) {
			// The hint appended is the one for the first group that did not match; when all groups
			// matched, null is returned.
			for (int j = 1, c = ShopifyBulkMutation.SMART_COLLECTION_MESSAGES.length; j <= c; j++) {
				if (!value.hasGroup(j)) {
					return StringUtils.trimEnd(message) + " " + ShopifyBulkMutation.SMART_COLLECTION_MESSAGES[j - 1];
				}
			}
		}

		return null;
	}
}
