/*
 * Typed list of CatalogInfo items over FilterableCollection, adding lookup by name and the
 * null-aware name ordering used by the compare override.
 */
package VelviMex;

public class ColumnList2 extends FilterableCollection {
    public ColumnList2(CatalogInfo[] travRecords) {
        super(travRecords);
    }

    public ColumnList2() {
        super(new CatalogInfo[0]);
    }

    public CatalogInfo getItem(int idx) throws ProtocolException {
        return (CatalogInfo)get(idx);
    }

    public CatalogInfo[] buildIndex() throws Exception {
        return (CatalogInfo[]) items.toArray(new CatalogInfo[items.size()]);
    }

    /**
     * Linear scan that returns the first index whose name matches by StringUtils.namesEqual, or
     * -1. An item whose lookup throws is skipped and does not end the search.
     */
    public int indexOfName(String name) {
        int it = 0;
        for (int cnt = size(); it < cnt; it++) {
            try {
                if (StringUtils.namesEqual(name, getItem(it).getName())) {
                    return it;
                }
            } catch (Exception e) {
            }
        }
        return -1;
    }

    public int compareItems(CatalogInfo fk1, CatalogInfo fk2) {
        // Null sorts first: (null, x) gives -1, (x, null) gives 1, and two nulls give 0. Otherwise
        // compareNames decides on the two names.
        return (fk1 != null) ? ((fk2 != null) ? compareNames(fk1.getName(), fk2.getName()) : 1) : ((fk2 != null) ? -1 : 0);
    }

    protected String getName(CatalogInfo fk) {
        return fk.getName();
    }

    protected String getPropertyValue(CatalogInfo fk, String prop) {
        // Only the property "CatalogName" yields a value, the item's name. Any other property
        // gives an empty string.
        return StringUtils.namesEqual("CatalogName", prop) ? fk.getName() : "";
    }

    @Override
    protected String nameOfWithLocale(Object obj, String loc) {
        return getPropertyValue((CatalogInfo) obj, loc);
    }

    @Override
    protected String nameOf(Object obj) {
        return getName((CatalogInfo) obj);
    }

    @Override
    public int compare(Object a, Object b) {
        return compareItems((CatalogInfo) a, (CatalogInfo) b);
    }
}
