package VelviMex;

import java.util.Hashtable;

/**
 * Numbers the rows of each key (a collection's products) from 1 in the order they are read, in
 * the position column; the count of each key is kept in the query's state across its pages.
 */
public class CollectionPositionProcessor implements RowProcessor
{
	private final ExecutionContext context;
	private final RowProcessor next;
	private final String keyColumn;
	private final String positionColumn;

	public CollectionPositionProcessor(ExecutionContext context, RowProcessor next, String keyColumn, String positionColumn)
	{
		this.context = context;
		this.next = next;
		this.keyColumn = keyColumn;
		this.positionColumn = positionColumn;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void rewriteRequest(OperationContext row) throws ProtocolException
	{
		ValueMap values = row.getPayload();
		StateStore state = new QueryContext2(context).getContext();
		// The map lives in the query state, so numbering goes on across pages instead of starting
		// again at 1.
		Hashtable<String, Integer> positions = (Hashtable<String, Integer>) Names.getAttribute(state, "CollectionPositions");
		if (positions == null)
		{
			positions = new Hashtable<String, Integer>();
			Names.setAttribute(state, "CollectionPositions", positions);
		}
		// Hashtable takes no null key, so the normalized key must not be null.
		String key = StringUtils.normalize(values.get(keyColumn));
		// The first row of a key gets 1, later rows count up: keys A, B, A give 1, 1, 2.
		int position = positions.containsKey(key) ? positions.get(key) + 1 : 1;
		positions.put(key, position);
		// The position is written as text before the row goes on.
		values.put(positionColumn, String.valueOf(position));
		next.rewriteRequest(row);
	}

	@Override
	public void forward(QueryContext2 plan) throws ProtocolException
	{
		next.forward(plan);
	}
}
