/*
 * RecordHandler that ignores headers and, for each record, builds a new ValueMap from the record's
 * values and names. It keeps these maps in arrival order in a Vector returned by getCollected.
 */
package VelviMex;

import java.util.Vector;

public class SchemaCollector implements RecordHandler
{
	private final Vector<ValueMap> collected = new Vector<ValueMap>();

	@Override
	public void handleHeader( QueryContext2 info ) throws ProtocolException
	{

	}

	@Override
	public void handleRecord( OperationContext info ) throws ProtocolException
	{
		ValueMap srcInfo = info.getValueMap();
		ValueMap rInfo = RecordFactory.create();
		rInfo.setEnabled( true );
		// The new map is enabled before loading, then filled with values first and names second.
		rInfo.load( srcInfo.getValues() );
		rInfo.load( srcInfo.getNames() );
		collected.add( rInfo );
	}

	public Vector<ValueMap> getCollected()
	{
		return collected;
	}
}
