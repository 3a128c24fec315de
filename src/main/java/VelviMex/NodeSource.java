package VelviMex;

import java.util.Vector;

/**
 * The rows a {@link ValueTreeVisitor} reads: a parsed document whose current element is a list of
 * records ({@link JsonDocumentParser}), each record's members read as value-tree elements.
 */
interface NodeSource
{
	/** The path of the current element ("/json/a/b[2]", list items counted from 1). */
	String getPath();

	/** Makes the element at the path the current one. */
	void setPath(String path);

	/** The number of the current element's members or items. */
	int getCount();

	/** The members or items of the current element. */
	Vector<JsonItem> getItems();
}
