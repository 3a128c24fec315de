package VelviMex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * CompositeTermList is a list of terms.
 */
public abstract class CompositeTermList extends AbstractTermList implements TermList, QueryTerm {
	/**
	 * Null weights are padded to 1 for every element when prepare runs.
	 */
	public static SimpleCompositeTermList create(boolean descending, String name, TableTerm tableTerm, int[] weights, int[] nullWeights) {
		return new SimpleCompositeTermList(descending, name, tableTerm, weights, nullWeights);
	}

	public static SimpleCompositeTermList create(boolean descending, String name, TableTerm tableTerm, int[] weights, int[] nullWeights, int ordinal) {
		return new SimpleCompositeTermList(descending, name, tableTerm, weights, nullWeights, ordinal);
	}

	protected CompositeTermList(String name, TableTerm tableTerm, boolean descending, int[] weights, int[] nullWeights) {
		// The id comes from a shared static counter that is not synchronized.
		super(nextId++);
		this.term = tableTerm;

		this.descending = descending;
		this.name = name;
		this.weights = weights;
		this.nullWeights = nullWeights;
	}

	protected CompositeTermList(String name, TableTerm tableTerm, boolean descending, int[] weights, int[] nullWeights, int ordinal) {
		super(ordinal);
		this.term = tableTerm;

		this.descending = descending;
		this.name = name;
		this.weights = weights;
		this.nullWeights = nullWeights;
	}

	protected CompositeTermList(String name, TableTerm tableTerm) {
		this(name, tableTerm, false, null, null);
	}

	protected CompositeTermList(String name, TableTerm tableTerm, boolean descending) {
		this(name, tableTerm, descending, null, null);
	}

	private int[] padWeights(int[] weights) {
		// Arrays that are already long enough are returned as they are, not copied or trimmed.
		if (weights != null && weights.length >= size()) {
			return weights;
		}

		int[] newWeights = new int[size()];

		// Copy the given weights, default the rest to 1
		int ii = 0;
		if (weights != null) {
			for (; ii < weights.length; ii++) {
				newWeights[ii] = weights[ii];
			}
		}

		for (; ii < newWeights.length; ii++) {
			newWeights[ii] = 1;
		}

		return newWeights;
	}

	@Override
	public boolean isDescending() {
		return descending;
	}

	@Override
	public int[] getWeights() {
		return weights;
	}

	@Override
	public int[] getNullWeights() {
		return nullWeights;
	}

	@Override
	public void setDescending(boolean newDescending) {
		this.descending = newDescending;
	}

	@Override
	public boolean refersTo(Object obj) {
		if (obj == null) {
			return false;
		}

		// getChildren returns a copy, so iterating it is unaffected by changes to the list.
		Iterator tables = getChildren().iterator();
		while (tables.hasNext()) {
			TableTerm aTable = (TableTerm) tables.next();

			if (aTable.refersTo(obj)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean refersToAny(List<Object> objects) {
		if (objects == null) {
			return false;
		}

		Iterator i = objects.iterator();
		while (i.hasNext()) {
			Object obj = i.next();

			if (refersTo(obj)) {
				return true;
			}
		}

		return false;
	}

	public TermList copy(boolean descending) {
		// The copy keeps the name and weights but no table and no children; callers add the terms.
		return create(descending, name, null, weights, nullWeights);
	}

	@Override
	public TableTerm getTable() {
		return term;
	}

	/**
	 * Replaces the element in the list.
	 */
	@Override
	public void replace(QueryTerm oldElement, QueryTerm newElement) {
		if (oldElement == null) {
			add(newElement);
		} else {
			int i = 0;
			for (Term child : this) {
				// The match is by identity, not equality. If nothing matches, the list stays
				// unchanged.
				if (child == oldElement) {
					remove(oldElement);
					add(i, newElement);
					return;
				}

				i++;
			}
		}
	}

	@Override
	public boolean isDeterministic() {
		for (Term child : this) {
			if (!((TableTerm) child).isDeterministic()) {
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean isAggregate() {
		// By default no aggregate function is enforced in the composite list
		return false;
	}

	@Override
	public boolean isGrouped() {
		return false;
	}

	@Override
	public boolean isDistinct() {
		return false;
	}

	@Override
	public boolean isLiteral() {
		return false;
	}

	@Override
	public boolean isReadOnly() {
		return getTable() != null && getTable().isReadOnly();
	}

	@Override
	public boolean isTemporary() {
		return getTable() != null && getTable().isTemporary();
	}

	@Override
	public boolean isVirtual() {
		return getTable() != null && getTable().isVirtual();
	}

	@Override
	public boolean isSystem() {
		return getTable() != null && getTable().isSystem();
	}

	@Override
	public void applyOverrides(TermOverrides overrides) {
		// no op;
	}

	@Override
	public void prepare(PrepareContext preparer) throws Exception {
		// Padding happens here because size() is only final once children are added; compareOrder
		// indexes both arrays by position.
		weights = padWeights(weights);
		nullWeights = padWeights(nullWeights);

		// Visit the children
		for (Term child : this) {
			QueryTerm term = (QueryTerm) child;

			term.prepare(preparer);
		}
	}

	@Override
	public Term resolve(ResolutionContext resolutionContext) throws Exception {
		Term resolved = getCached();
		if (resolved != null) {
			return resolved;
		}

		TermList resolvedTerm = copy(descending);

		for (Term child : this) {
			QueryTerm term = (QueryTerm) child;

			resolvedTerm.addTerm(term.resolve(resolutionContext));
		}

		onResolved(resolvedTerm);

		return resolvedTerm;
	}

	@Override
	public Term evaluate(ResolutionContext context) throws Exception {
		return this;
	}

	public Term compute(ResolutionContext context) throws Exception {
		TermList clonedTerm = copy(false);

		for (Term child : this) {
			QueryTerm term = (QueryTerm) child;

			Term computedTerm = term.evaluate(context);

			clonedTerm.addTerm(computedTerm);
		}

		return clonedTerm;
	}

	@Override
	public void bind(Object obj) {
	}

	@Override
	public void unbind(Object obj) {
	}

	@Override
	public boolean isNull() {
		Iterator children = iterator();

		while (children.hasNext()) {
			Term child = (Term) children.next();

			if (!child.isNull()) {
				return false;
			}
		}

		return true;
	}

	protected void onResolved(Term resolvedList) {
		// By default, no cleanup on resolve.
	}

	protected Term getCached() {
		// By default, no cache.
		return null;
	}

	protected int compareHash(Term o) {
		// By default, compare the hash codes.
		return this.hashCode() - o.hashCode();
	}

	/**
	 * Compare this tables to other tables
	 */
	@Override
	public int compare(Term o, PrepareContext context) {
		if (o == null) {
			// A null term always sorts this list after it.
			return Integer.MAX_VALUE;
		}

		if (this == o) {
			return 0;
		}

		// Hash comparison is skipped for structural comparisons, so only equal hashes, or
		// structural mode, reach the member-by-member walk.
		if (!context.isStructuralCompare()) {
			int hashCompare = compareHash(o);

			if (hashCompare != 0) {
				return hashCompare;
			}
		}

		TermList other = (TermList) o;

		// Compare each element in turn.
		for (int ii = 0; ii < this.size(); ii++) {
			// This assumes the other list is at least as long; a shorter list throws.
			int compareMembers = this.get(ii).compare(other.getTerm(ii), context);

			if (compareMembers != 0) {
				return compareMembers;
			}
		}

		return 0;
	}

	/**
	 * Compares the order of this list to the other list, applying the weights.
	 */
	@Override
	public int compareOrder(TermList other, PrepareContext context) {
		if (other == null) {
			return Integer.MAX_VALUE;
		}

		if (this == other) {
			return 0;
		}

		// Compare each element in turn.
		for (int ii = 0; ii < this.size(); ii++) {
			Term memberA = this.get(ii);
			Term memberB = other.getTerm(ii);

			int compareMembers = memberA.compare(memberB, context);

			if (compareMembers != 0) {
				// With weight 2 and a member result of -1, this gives -2; a null on either side
				// multiplies by that null weight as well.
				int weight = weights[ii] * compareMembers;

				if (memberB.isNull() || memberA.isNull()) {
					weight *= nullWeights[ii];
				}

				return weight;
			}
		}

		// If we are independent of ordinal then we will treat the orders as equals.
		int r = descending ? 0 : this.getOrdinal() - other.getOrdinal();

		return r;
	}

	@Override
	public int getCategory() {
		return TermCategories.Kind.LIST.getCode();
	}

	@Override
	public int getTermType() {
		return -99;
	}

	@Override
	public List<QueryTerm> getChildren() {
		List<QueryTerm> descendants = new ArrayList<QueryTerm>();

		for (Term child : this) {
			QueryTerm childTerm = (QueryTerm) child;
			descendants.add(childTerm);
		}

		return descendants;
	}

	@Override
	public String getSchemaName() {
		return null;
	}

	@Override
	public String getAlias() {
		return null;
	}

	@Override
	public int getSortIndex() {
		return sortIndex;
	}

	@Override
	public void setSortIndex(int ordinal) {
		this.sortIndex = ordinal;
	}

	@Override
	public void setBatchSize(int batchSize) {
		// do nothing
	}

	@Override
	public int getLimit() {
		return Integer.MAX_VALUE;
	}

	/**
	 * Collects the meta data associated with the column represented by the given
	 * {@link CompositeTermList}.
	 */
	@Override
	public ColumnInfo getColumnInfo(int type, int field) {
		// An out-of-range field describes the whole list as a single column whose size equals the
		// number of elements.
		if (field < 0 || field >= size()) {
			String alias = getAlias();
			if (alias == null) {
				alias = "";
			}

			ColumnInfo columnInfo = new ColumnInfo(type, "", "", alias, alias, getName(), getSchemaName(), 2000, 0, size(), 0, 0, false, false, false, true, true,
					false, false, (String) null, (String) null, (List) null);

			return columnInfo;
		}

		// Use the column at index zero of the selected child
		return ((QueryTerm) get(field)).getColumnInfo(type, 0);
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Returns an array of {@link TableTerm} objects at the leaf level of the
	 * composite, collapsing all levels of nested composites.
	 * 
	 * @return the array of {@link TableTerm} leaf nodes.
	 */
	@Override
	public TableTerm[] getLeafTables() {

		List<TableTerm> leafList = new ArrayList<>();
		int size = 0;
		for (TableTerm childTable : this.getChildren()) {

			TableTerm[] leafNodes = childTable.getLeafTables();

			for (TableTerm childLeaf : leafNodes) {
				leafList.add(childLeaf);
			}

			size += leafNodes.length;
		}

		// size always equals the number of leaves collected, so toArray fills this array exactly.
		return leafList.toArray(new TableTerm[size]);
	}

	@Override
	public boolean matches(TableTerm table, PrepareContext context) throws Exception {

		if (!StringUtil.equalsIgnoreCase(getName(), table.getName())) {
			return false;
		}

		return TableMatcher.matches(this, table, context);
	}

	@Override
	public Term getSource() {
		return null;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public boolean isComputed() {
		return false;
	}

	/*
	 * Allow weights to be changed after instantiation.
	 */
	public void setWeights(int[] newWeights, int[] newNullWeights) {
		this.weights = newWeights;
		this.nullWeights = newNullWeights;
	}

	public void prepareTo(TermOverrides overrides) throws Exception {
		// by default, do nothing.
	}

	@Override
	public void cleanup() throws Exception {
	}

	/**
	 * Returns true if the list contains the given term.
	 * 
	 * @param term
	 * @param context
	 * @return
	 */
	public boolean containsTerm(Term term, PrepareContext context) {

		if (lookupIndex != null) {
			return lookupIndex.containsKey(term);
		}

		// After about ten linear searches on a list of more than ten terms, an index is built; all
		// later lookups use it and ignore context. The index is never rebuilt when the list
		// changes.
		if (size() > 10 && lookupCount++ > 10) {
			lookupIndex = new TermIndex(get(0).getTermType(), context);

			for (Term containedTerm : this) {
				lookupIndex.add(containedTerm);
			}

			// Try again now that we've created the index.
			return containsTerm(term, context);
		}

		for (Term containedTerm : this) {
			// The linear search uses compare, while the index uses the term's key equality.
			if (containedTerm.compare(term, context) == 0) {
				return true;
			}
		}

		// Not found.
		return false;
	}

	/**
	 * Table related to this term list, can be <code>null</code>.
	 */
	private TableTerm term;

	private boolean descending;

	private String name;

	/**
	 * Weights used in sorting lists. Can be null.
	 */
	private int[] weights;
	private int[] nullWeights;

	private int sortIndex = -1;

	/**
	 * Index used for quick term lookup.
	 */
	private int lookupCount;
	private TermIndex lookupIndex;

	private static int nextId = 0;
}
