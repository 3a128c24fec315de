package VelviMex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Emits rows grouped by the first ORDER BY key, ordered within each group by
 * the second key.
 */
class PartialOrderBatcher {
    private SortStep firstSorter;
    private SortStep secondSorter;
    private KeyedTreeMap<SortKey, List<Row>> pending;
    private ConnectionContext context;
    private SortKey previousSortKey;

    /**
     * Batching is turned on only when the first two sorts are a primary followed by a secondary.
     * In every other case firstSorter stays null and rows pass through unchanged.
     */
    public void init(List<SortStep> sorts, ConnectionContext context) throws Exception {
	// ORDER BY primary, secondary
	if (sorts != null) {
	    if (sorts.size() > 1) {
		SortStep first = sorts.get(0);
		SortStep second = sorts.get(1);
		if (first.isPrimary() && second.isSecondary()) {
		    firstSorter = first;
		    secondSorter = second;
		}
	    }
	}
	this.context = context;

	if (firstSorter != null) {
	    Logger log = LogManager.getLogger(context.getAuthenticator());
	    String message1 = "ORDER BY will be completed with partial list : " +
	    Formatter.getInstance().format(((OrderExpression) secondSorter).getText());
	    log.log(MessageFactory.create(message1), LogCategory.COMMENTS);

	    secondSorter.init(context);
	    firstSorter.init(context);
	    pending = new KeyedTreeMap<SortKey, List<Row>>(context);
	}
    }

    private void flushPending(List<Row> results) {
	for (List<Row> same : pending.values()) {
	    results.addAll(same);
	}
	pending.clear();
    }

    public List<Row> mergeBatch(List<Row> rows, boolean eof) throws Exception {
	if (firstSorter == null) {
	    return rows;
	}

	List<Row> results = new ArrayList<Row>();
	Iterator<Row> i = rows.iterator();
	while (i.hasNext()) {
	    Row row = i.next();
	    SortKey firstSortKey = (SortKey) firstSorter.getKey(row);
	    // A change in the primary key starts a new group, so the rows held for the previous group
	    // are emitted first, ordered by the secondary key. The input must already be grouped by
	    // the primary key.
	    if (previousSortKey != null && previousSortKey.compareKeys(firstSortKey, context) != 0) {
		flushPending(results);
	    }
	    previousSortKey = firstSortKey;

	    SortKey secondSortKey = (SortKey) secondSorter.getKey(row);
	    // Pending rows are keyed by the secondary key, so row order within a group comes from the
	    // tree map; rows with equal secondary values share a key and keep their arrival order.
	    List<Row> same = pending.get(secondSortKey);
	    if (same == null) {
		same = new ArrayList<Row>();
		pending.put(secondSortKey, same);
	    }
	    same.add(row);

	}
	// Without eof the last group stays pending, because later batches may still add rows to it.
	if (eof) {
	    flushPending(results);
	}

	return results;
    }
}
