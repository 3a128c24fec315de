package VelviMex;

/**
 * A pass over a tree of FROM items ({@link QuerySpec}), each seen with its kind: whether an item
 * is visited, whether it is pruned from the tree, and the item that stands for it in the copy.
 */
public interface TreeVisitor
{
	QuerySpec transform(QuerySpec spec, QueryNodeType type);

	boolean shouldVisit(QuerySpec spec, QueryNodeType type);

	boolean shouldPrune(QuerySpec spec, QueryNodeType type);
}
