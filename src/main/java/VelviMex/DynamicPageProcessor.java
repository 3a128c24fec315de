package VelviMex;

import java.util.Hashtable;

/**
 * The rows of a dynamic page, whose path holds placeholders filled from the query's filters:
 * each column filtered that way takes its filter value, which the answer does not repeat.
 */
public class DynamicPageProcessor implements RowProcessor
{
	private final RowProcessor next;
	private final Hashtable filters;
	private final int placeholders;
	private final FieldCollector fields;

	public DynamicPageProcessor(RowProcessor next, Hashtable filters, int placeholders, FieldCollector fields)
	{
		this.next = next;
		this.filters = filters;
		this.placeholders = placeholders;
		this.fields = fields;
	}

	@Override
	public void rewriteRequest(OperationContext row) throws ProtocolException
	{
		ValueMap values = row.getPayload();
		// With no placeholders nothing is filled. Otherwise each field is tried once.
		for (int i = 0; i < fields.size() && placeholders > 0; i++)
		{
			Object value = filters.get(fields.getName(i));
			// A value the payload already has is kept. Only a missing field takes its filter
			// value, as a string.
			if (value != null && values.count(fields.getName(i)) == 0)
				values.put(fields.getName(i), String.valueOf(value));
		}
		// Handed on after filling, so the next processor sees the filled row.
		next.rewriteRequest(row);
	}

	@Override
	public void forward(QueryContext2 plan) throws ProtocolException
	{
		next.forward(plan);
	}
}
