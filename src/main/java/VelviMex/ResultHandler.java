package VelviMex;

import java.util.Vector;

/**
 * The sink at the end of a result pipeline: keeps a copy of every row the reader hands it.
 */
public class ResultHandler implements RecordHandler
{
	private final Vector<ValueMap> rows = new Vector<ValueMap>();

	@Override
	public void handleHeader(QueryContext2 info)
	{
	}

	@Override
	public void handleRecord(OperationContext info) throws ProtocolException
	{
		ValueMap out = info.getOutputMap();
		// Copied key by key, so the kept row is a separate map from the context's output map.
		ValueMap row = RecordFactory.create();
		for (String key : out.getKeys())
			row.put(key, out.get(key));
		rows.add(row);
	}

	public Vector<ValueMap> getRows()
	{
		return rows;
	}
}
