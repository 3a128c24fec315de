package VelviMex;

import java.util.List;

/**
 * A term of a query as the planner works on it: its order (descending, weights), what it refers
 * to, its kind, how it is prepared, resolved and evaluated, and the column it describes.
 */
public interface QueryTerm extends TableTerm, Term
{
	boolean isDescending();

	int[] getWeights();

	/**
	 * The weights for null values, used with getWeights when compareOrder compares the order of
	 * two terms.
	 */
	int[] getNullWeights();

	void setDescending(boolean descending);

	boolean refersToAny(List<Object> objects);

	/** The table the term belongs to, or null. */
	TableTerm getTable();

	/** Replaces the old term among the children by the new one; a null old term adds it. */
	void replace(QueryTerm oldTerm, QueryTerm newTerm);

	boolean isAggregate();

	boolean isGrouped();

	boolean isDistinct();

	boolean isLiteral();

	void applyOverrides(TermOverrides overrides);

	void prepare(PrepareContext context) throws Exception;

	/**
	 * Returns a Term rather than a QueryTerm, so a result used as a query term needs a type check
	 * first.
	 */
	Term resolve(ResolutionContext context) throws Exception;

	Term evaluate(ResolutionContext context) throws Exception;

	void bind(Object obj);

	void unbind(Object obj);

	/** Compares the order of this term to the list's, applying the weights. */
	int compareOrder(TermList other, PrepareContext context);

	int getCategory();

	List<QueryTerm> getChildren();

	String getSchemaName();

	String getAlias();

	int getSortIndex();

	void setSortIndex(int index);

	void setBatchSize(int batchSize);

	int getLimit();

	/** The column the term describes, as column (ordinal) type for the field. */
	ColumnInfo getColumnInfo(int type, int field);

	boolean matches(TableTerm table, PrepareContext context) throws Exception;

	/** The term this one was made from, or null. */
	Term getSource();

	boolean isHidden();

	boolean isComputed();

	void cleanup() throws Exception;
}
