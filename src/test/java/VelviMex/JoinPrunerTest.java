/*
 * Checks JoinPruner on QuerySpec nodes made with the QuerySpec builders. transform copies a simple
 * table's name, alias and columns, and a function node's arguments. With pruning on, a nested join
 * named pj is pruned and not visited, while one named select is kept. The test also checks which
 * node kinds and root settings shouldVisit accepts.
 */
package VelviMex;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class JoinPrunerTest
{
	@Test
	public void copiesEachKindAndPrunesNamedNestedJoins()
	{
		QuerySpec table = QuerySpec.create("Products", "p", Arrays.asList("Id", "Title")).build();
		QuerySpec copy = new JoinPruner(false).transform(table, QueryNodeType.SimpleTable);
		assertEquals("Products", copy.getName());
		assertEquals("p", copy.getAlias());
		assertEquals(Arrays.asList("Id", "Title"), copy.getColumns());

		ClauseList<Expression> args = new ClauseList<Expression>();
		args.add(new Literal(DataType.NUMBER, "5"));
		QuerySpec function = new JoinPruner(false).transform(QuerySpec.copyOf(table).withFunctionArgs(args).build(), QueryNodeType.TVF);
		assertEquals(args, function.getFunctionArgs());

		QuerySpec nested = QuerySpec.createRaw(table.getJoins()).withName("pj").build();
		QuerySpec keyword = QuerySpec.copyOf(nested).withName("select").build();
		JoinPruner pruner = new JoinPruner(true);
		assertTrue(pruner.shouldPrune(nested, QueryNodeType.NestedJoin));
		assertFalse(pruner.shouldVisit(nested, QueryNodeType.NestedJoin));
		assertFalse(pruner.shouldPrune(keyword, QueryNodeType.NestedJoin));
		// With the constructor flag false, the same nested join is not pruned.
		assertFalse(new JoinPruner(false).shouldPrune(nested, QueryNodeType.NestedJoin));
		assertEquals("pj", pruner.transform(nested, QueryNodeType.NestedJoin).getAlias());

		assertFalse(pruner.shouldVisit(table, QueryNodeType.Pivot));
		assertFalse(pruner.shouldVisit(QuerySpec.copyOf(table).asRoot(false).build(), QueryNodeType.SimpleTable));
		assertTrue(pruner.shouldVisit(QuerySpec.copyOf(table).asRoot(true).build(), QueryNodeType.SimpleTable));
	}
}
