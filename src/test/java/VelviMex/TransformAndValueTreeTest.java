package VelviMex;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The compiled transform node and the value-tree visitor, over parsed JSON and text. */
public class TransformAndValueTreeTest
{
	/** A context, input or result of the transform below: one text. */
	static class Text implements TransformContext, TransformInput, TransformResult
	{
		final String value;

		Text(String value) { this.value = value; }
	}

	/**
	 * Text forward into its UTF-8 bytes in the node's buffer (the result is their count), and back
	 * from that count; the context gives the buffer size the handler is compiled with.
	 */
	static class Utf8Transform extends AbstractCompiledTransform
	{
		Utf8Transform(TransformNode parent) { super(null, "utf8", parent); }

		/**
		 * The context's text is the buffer size the handler starts with.
		 */
		protected BufferHandler compileHandler(TransformContext context) { return createHandler(Integer.parseInt(((Text) context).value)); }

		protected TransformResult createForward(TransformInput source, BufferHandler handler)
		{
			byte[] bytes = ((Text) source).value.getBytes(StandardCharsets.UTF_8);
			// The handler is asked for at least the current size, so the buffer grows but never
			// shrinks before the copy.
			System.arraycopy(bytes, 0, resolveHandler(Math.max(bytes.length, handler.getSize()), bytes.length).getBuffer(), 0, bytes.length);
			return new Text(String.valueOf(bytes.length));
		}

		protected TransformResult createReverse(TransformInput target, BufferHandler handler)
		{
			// Only as many bytes as the forward count are decoded.
			return new Text(new String(handler.getBuffer(), 0, Integer.parseInt(((Text) target).value), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void compiledTransformRoundTripsThroughItsGrowingBufferAndChecksItsChildren() throws Exception
	{
		Utf8Transform root = new Utf8Transform(null);
		Utf8Transform child = new Utf8Transform(root);
		// without a handler a node has its parent's buffer size, the root the default one
		assertEquals(TransformNode.DEFAULT_BUFFER_SIZE, child.getBufferSize());
		root.init(new Text("4"));
		assertEquals(4, child.getBufferSize());
		TransformResult count = root.buildForward(new Text("h\u00e9llo"));
		// the buffer grew to the six bytes, the content was kept
		assertEquals("6", ((Text) count).value);
		assertEquals(6, root.getBufferSize());
		assertEquals("h\u00e9llo", ((Text) root.buildReverse((TransformInput) count)).value);
		assertTrue(root.isValid());
		// A child that reports itself invalid makes its parent invalid.
		ChildNode broken = () -> false;
		// Replacing null adds a child.
		root.replaceChild(null, child);
		root.replaceChild(null, broken);
		assertFalse(root.isValid());
		// Swapping out the broken child restores validity and keeps the count at two.
		root.replaceChild(broken, new Utf8Transform(root));
		assertTrue(root.isValid());
		assertEquals(2, root.getChildren().size());
	}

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
		// Index 2 is the row with id 4, held as its JSON text.
		assertEquals("[\"b\",\"c\"]", ((JsonItem) list.getNodes().getNode(2)).getValue());
		// The visitor's target holds the very list it returned.
		assertSame(list, tags.getTarget().getNode(0));
		assertEquals("tags", list.getDefinition().getName());
		// Visiting leaves the document's path as it was set.
		assertEquals("/json/products", doc.getPath());
		// a text column is collected too, a number column is not
		FieldSelectionVisitor note = new FieldSelectionVisitor(doc, new ColumnDefinition2("note", null), null);
		assertEquals(ValueTypes.Kind.TEXT.code(), ((ArrayNode) note.visit(0)).getNodes().getNode(0).getTypeCode());
		FieldSelectionVisitor id = new FieldSelectionVisitor(doc, new ColumnDefinition2("id", null), null);
		// A number column gives an empty node, and the target stays empty too.
		assertTrue(id.visit(0).isEmpty());
		assertTrue(id.getTarget().isEmpty());
	}
}
