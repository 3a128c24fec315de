package VelviMex;

import static org.junit.Assert.*;

import org.junit.Test;

/** The PIVOT row set, the compiled transform node and the value-tree visitor, over the program's own rows and parsed JSON. */
public class RowSetsAndValueTreesTest
{
	@Test
	public void fieldSelectionCollectsAColumnOnlyWhenItsFirstValueIsStructuredOrText() throws Exception
	{
		JsonDocumentParser doc = new JsonDocumentParser(null);
		doc.setText("{\"products\":[{\"id\":1,\"note\":null},{\"id\":2,\"tags\":[\"a\"],\"note\":\"x\"},{\"id\":3,\"tags\":[]},{\"id\":4,\"tags\":[\"b\",\"c\"]}]}");
		doc.setPath("/json/products");
		FieldSelectionVisitor tags = new FieldSelectionVisitor(doc, new ColumnDefinition2("tags", null), null);
		ListNode list = (ListNode) tags.visit(0);
		// the first row has no tags: collecting starts at the first list, and every later row is kept
		assertEquals(3, list.getNodes().size());
		assertEquals("[\"b\",\"c\"]", ((JsonItem) list.getNodes().getNode(2)).getValue());
		assertSame(list, tags.getTarget().getNode(0));
		assertEquals("tags", list.getDefinition().getName());
		assertEquals("/json/products", doc.getPath());
		// a text column is collected too, a number column is not
		FieldSelectionVisitor note = new FieldSelectionVisitor(doc, new ColumnDefinition2("note", null), null);
		assertEquals(ValueTypes.Kind.TEXT.code(), ((ArrayNode) note.visit(0)).getNodes().getNode(0).getTypeCode());
		FieldSelectionVisitor id = new FieldSelectionVisitor(doc, new ColumnDefinition2("id", null), null);
		assertTrue(id.visit(0).isEmpty());
		assertTrue(id.getTarget().isEmpty());
	}
}
