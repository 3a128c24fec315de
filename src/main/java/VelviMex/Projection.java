package VelviMex;

import java.util.ArrayList;
import java.util.List;

/**
 * The select-list stage of a join chain (see {@link JoinBuilder}): the joins the next stages add
 * to the FROM clause give no columns of the result, so when they added one, a plain * of the
 * select list becomes table.* for each table the FROM clause had before.
 */
class Projection
{
	private final Filter next;
	private final List<Exception> errors;

	public Projection(Filter next, List<Exception> errors)
	{
		this.next = next;
		this.errors = errors;
	}

	public void apply(SelectBlock select) throws Exception
	{
		if (select.getSpec() == null)
			return;
		// The tables are collected before next runs, so tables added by later stages are left out.
		List<String> tables = new ArrayList<String>();
		tables.add(select.getSpec().getReferenceName());
		for (JoinClause join : select.getJoins())
			tables.add(join.getSpec().getReferenceName());
		next.apply(select);
		// When no join was added, the select list stays as it is.
		if (select.getJoins().size() + 1 == tables.size())
			return;
		ClauseList<Expression2> items = new ClauseList<Expression2>();
		boolean changed = false;
		for (Expression2 item : select.getSelectList())
		{
			if (!(item instanceof StarItem) || ((StarItem) item).isQualified())
			{
				items.add(item);
				continue;
			}
			// A plain * becomes table.* for each earlier table, in FROM order: FROM a JOIN b gives
			// a.*, b.*.
			for (String table : tables)
				items.add(new DummyColumn(QuerySpec.aliased(table).build()));
			changed = true;
		}
		if (changed)
			select.setSelectList(items);
	}
}
