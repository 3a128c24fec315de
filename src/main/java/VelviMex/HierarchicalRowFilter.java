package VelviMex;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Passes only the non-empty rows of the deepest level on to the delegate,
 * each completed with the columns it lacks from its parent rows.
 */
public class HierarchicalRowFilter
	implements RowHandler
{
	private final RowHandler delegate;
	private final Hashtable<Integer,ColumnDefinition2> columnsByIndex;
	private final ValueMap[] lastRows;
	private final String[] lastIds;
	private final int depth;
	private final FieldCollector columnSet;
	
	public HierarchicalRowFilter(RowHandler delegate, Hashtable<Integer,ColumnDefinition2> columnsByIndex, int depth, FieldCollector columnSet)
	{
		super();
		this.delegate = delegate;
		this.columnsByIndex = columnsByIndex;
		this.depth = depth;
		// Only depth-1 levels are kept because the deepest level is never stored; a depth below 1
		// makes these sizes negative and throws.
		lastRows = new ValueMap[depth - 1];
		lastIds = new String[depth - 1];
		this.columnSet = columnSet;
	}

	@Override
	public void onStart(QueryContext2 op) throws ProtocolException
	{
		delegate.onStart(op);
	}

	@Override
	public void onRow(OperationContext op) throws ProtocolException
	{
		ValueMap valuemapCurrent = op.getRow();
		// The level is 1 for a root row, or the matched ancestor's index plus 2.
		int level = getParentLevel(valuemapCurrent);
		String id = getRowId(valuemapCurrent, level);
		
		if (level == depth)
		{
			//determine if row is empty : skip if so
			boolean empty = true;
			// A row with no values at all is skipped before the column scan.
			if ( valuemapCurrent.values().size() == 0)
				return;
			
			 for (int d = 0; d < columnSet.size(); d++)
	         {
	             if ( valuemapCurrent.get(columnSet.getName(d)) != null)
	             {
	                 empty = false;
	                 break;
	             }
	         }
			
			if (!empty)
			{
				// row at deepest level: fill in the columns it lacks from the parent row if there is one
		        if (lastRows.length > 0)
		        {
		        	// The nearest stored ancestor has already inherited columns from the ancestors
		        	// above it, so only this one is copied.
		        	ValueMap parentValuemap = lastRows[lastRows.length - 1];
		            if (parentValuemap != null)
		            	copyMissingColumns(parentValuemap, op.getRow());
		        }
		        
		        // delegate the deepest row
		        delegate.onRow(op);
			}
		}
		else
		{
			// row at upper level: store it for future copying to the deepest level
			// first clear all lower levels so rows of a different parent are not copied
			clearFrom(level);
	
			// store the row id so we can use it in the future
			if (id != null)
				lastIds[level - 1] = id;
	
			// copy the output to a keeper so we can copy it to all future deepest rows
			ValueMap o = op.getRow();
			// A strict copy is stored, because the row from op may be reused or changed after this
			// call.
			ValueMap v5 = op.createRow();
			v5.setStrict(true);
			v5.loadFrom(o.toHashMap());
			v5.loadValues((Vector) o.values().clone());
			
			// take over the columns of the stored parent row as well
			if (level > 1 && lastRows[level - 2] != null)
		    {
		        // Inheritance is chained level by level, so each stored row carries every
		        // ancestor's columns that it lacks.
		        copyMissingColumns(lastRows[level - 2], v5);
		    }
		    lastRows[level - 1] = v5;
		}
	}
	
	private int getParentLevel(ValueMap o) throws ProtocolException
	{
		String parentId = o.get("__parentId");
		if (parentId != null)
		{
			// The search runs deepest first, so the nearest matching ancestor wins.
			for (int i = lastIds.length - 1; i >= 0 ; i--)
			{
				if (parentId.equals(lastIds[i]))
					return i + 2;
			}
		}
		
		// we didn't find it....it's a direct child of the root
		// so clear out all of our temp arrays for the next record
		for (int i = 0; i < lastIds.length; i++)
		{
			lastIds[i] = null;
			lastRows[i] = null;
		}
		
		return 1;
	}
	
	private String getRowId(ValueMap o, int level) throws ProtocolException
	{
		String id = o.get("__id");
		ColumnDefinition2 c = columnsByIndex.get(level);
		if (c == null)
			return id;
		
		// extract the id column in upper levels so it can be matched in the
		// deepest level rows.
		String clsId = c.getColumnName();
		String v = o.get(clsId);
		// When the id column is empty, the row's __id is used instead and written back, so child
		// rows can find it by that column.
		String vv = StringUtil.coalesce(v, id);
		if (v == null) 
			o.put(clsId, vv);
		
		return vv;
	}
	
	private void clearFrom(int i)
	{
		for (int d = i; d < lastRows.length; d++)
		{
			lastRows[d] = null;
			lastIds[d] = null;
		}
	}
	
	private void copyMissingColumns(ValueMap from, ValueMap to) throws ProtocolException
	{
		for (int d = 0; d < columnSet.size(); d++)
	    {
			String ch = columnSet.getName(d);
			// Only absent columns are filled in, so a child's own values are never overwritten.
			if (to.get(ch) == null)
	        {
	            String s = from.get(ch);
	            if (s != null)
	                to.put(ch, s);
	        }
	    }
	}
}
