/*
 * Adds nothing to CompositeTermList: both constructors forward their arguments, the second with an
 * ordinal too.
 */
package VelviMex;

/**
 * The plain term list that {@link CompositeTermList#create} makes.
 */
public class SimpleCompositeTermList extends CompositeTermList
{
	public SimpleCompositeTermList(boolean descending, String name, TableTerm tableTerm, int[] weights, int[] nullWeights)
	{
		// The descending flag comes first here but is passed third to the superclass, after name
		// and tableTerm.
		super(name, tableTerm, descending, weights, nullWeights);
	}

	public SimpleCompositeTermList(boolean descending, String name, TableTerm tableTerm, int[] weights, int[] nullWeights, int ordinal)
	{
		super(name, tableTerm, descending, weights, nullWeights, ordinal);
	}
}
