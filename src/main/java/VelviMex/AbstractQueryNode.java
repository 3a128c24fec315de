/*
 * Base for query nodes that carry a change context, a list of clauses and distinct, grouped and
 * sorted flags. All of these except the clause list are fixed at construction, and setItems can
 * replace the list later.
 */
package VelviMex;

public abstract class AbstractQueryNode
    extends AbstractBase
{

    protected final ChangeType context;
    protected final boolean distinct;
    protected final boolean grouped;
    protected final boolean sorted;
    protected ClauseList<Clause> items;

    protected AbstractQueryNode(ChangeType context, ClauseList<Clause> items, boolean distinct, boolean grouped, boolean sorted)
    {
        super();
        this.context = context;
        this.items = items;
        this.distinct = distinct;
        this.grouped = grouped;
        this.sorted = sorted;
    }

    protected AbstractQueryNode(ChangeType context)
    {
        // The context-only form starts with a new empty clause list and all three flags false.
        this(context, new ClauseList<Clause>(), false, false, false);
    }

    
	public ClauseList<Clause> getItems() {
		return items;
	}


	public boolean isDistinct() {
		return distinct;
	}

	public boolean isSorted() {
        return sorted;
    }
    
	public boolean isGrouped() {
		return grouped;
	}

	public ChangeType getContext() {
		return context;
	}


	public void setItems(ClauseList<Clause> items) {
		this.items = items;
	}
    
    
}
