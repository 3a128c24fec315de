package VelviMex;

import java.util.List;

/**
 * One side of a comparison resolved for push-down: the table column it names, or the constant
 * value (one value, or the list of an IN).
 */
public class ResolvedOperand
{
	public ColumnDefinition2 column;
	/**
	 * Set for one constant. values holds an IN list; column is null for a constant.
	 */
	public String value;
	public List<String> values;
	
	public ColumnDefinition2 getColumn()
	{
		return this.column;
	}
	
	public String getValue()
	{
		return this.value;
	}
	
	public List<String> getValues()
	{
		return this.values;
	}
}
