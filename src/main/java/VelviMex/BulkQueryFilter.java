/*
 * Extends the filter compiler for bulk query sources. Predicates whose column cannot be queried in
 * bulk are put on the unhandled list instead of being compiled, while "id" filters without a depth
 * get a depth of 1. IN lookups become slice-sized InConditions, and a "HalveSliceSize" value in
 * the shared chain settings halves the slice once. splitCondition checks for referrals before it
 * delegates, and bindValue and lookupValue adjust the column or value before they hand over to the
 * base class. When a halved slice cannot shrink, the error is kept and can be read through
 * getError.
 */
package VelviMex;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Additional filter rules for bulk query data sources.
 */
public class BulkQueryFilter extends FilterCompiler {
    /**
     * The IN filter option of a column must equal one of these, ignoring case; otherwise
     * lookupValue returns null for that column.
     */
    public static final String[] BULK_ATTRIBUTES = {"ids", "keys"};
    private final ChainContext settings;
    protected final SelectFields options;
    /**
     * Enables both ways of deferring predicates: column references in handleReferral and bulk
     * XPath checks in bindValue.
     */
    private final boolean followReferrals;
    /**
     * Set only when a halved slice is already 1 or less, and never cleared in this class.
     */
    private Exception error;

    public BulkQueryFilter(ChainContext settings, SelectFields options, FieldCollector fields, boolean followReferrals) throws ProtocolException {
        super(fields);
        this.settings = settings;
        this.options = options;
        this.followReferrals = followReferrals;
    }

    @Override
    public void splitCondition(Expression predicate, boolean root) throws ProtocolException {
        // The referral check runs first, so a deferred predicate never reaches the base class's
        // split logic.
        if (handleReferral(predicate)) {
            return;
        }
        super.splitCondition(predicate, root);
    }

    @Override
    public void bindValue(ComparisonPredicate predicate, ResolvedOperand leftBinding, ResolvedOperand rightBinding, Operator op) throws ProtocolException {
        ColumnDefinition2 column = leftBinding.getColumn();
        // Under the Bulk API the query reads the bulkQueryXPath: the argument of a column it does not
        // support (the ids of a parent's nodes path) is left for later evaluation, as a referral is.
        if (this.followReferrals && !StringUtil.isEmpty(this.options.getOption("other:bulkQueryXPath")) && !supportsBulkQuery(this.options, column)) {
            this.unhandled.add(predicate);
            return;
        }
        // An id filter with no depth option has its column replaced by one built by withOptions
        // with "other:depth" set to "1", before the base class binds it.
        if (isIdDepthFilter(column)) {
            Hashtable options = new Hashtable<>();
            options.put("other:depth", "1");
            leftBinding.column = ColumnDefinition2.withOptions(column, options);
        }
        super.bindValue(predicate, leftBinding, rightBinding, op);
    }

    /**
     * True only when the depth option is empty and the filter option equals "id", ignoring case.
     */
    private static boolean isIdDepthFilter(ColumnDefinition2 column) {
        String depthOption = column.getOption("other:depth");
        String filterOption = column.getOption("other:filter");
        return StringUtil.isEmpty(depthOption) && StringUtil.equalsText(filterOption, "id", true);
    }

    /**
     * Defers only a comparison whose right side is a column reference that resolves in the context
     * and is not bulk-supported. An unresolved column (null) returns false, so that predicate is
     * compiled normally.
     */
    protected boolean handleReferral(Expression predicate) throws ProtocolException {
        if (this.followReferrals && (predicate instanceof ComparisonPredicate)) {
            Expression rightSide = ((ComparisonPredicate) predicate).getRight();
            if (rightSide instanceof ColumnReference) {
                ColumnReference reference = (ColumnReference) rightSide;
                ColumnDefinition2 column = ConnectionUtil.findColumn(reference.getQualifier(), reference.getName(), this.context);
                if (column != null && !supportsBulkQuery(this.options, column)) {
                    this.unhandled.add(predicate);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Works in two modes. When bulkQueryXPath is set, the answer is the column's
     * bulkQueryXPathSupported flag, false if absent. Otherwise each key of the possiblePaths JSON
     * has trailing dots trimmed and is matched against the column's XPath, ignoring case; for
     * example, the key "items." is tested as "items".
     */
    public static boolean supportsBulkQuery(SelectFields options, ColumnDefinition2 column) throws ProtocolException {
        boolean opt = !StringUtil.isEmpty(options.getOption("other:bulkQueryXPath"));
        if (opt) {
            return StringUtil.toBoolean(column.getOption("other:bulkQueryXPathSupported"), false);
        }
        JsonObject paths = JsonParser.parse(options.getOption("other:possiblePaths"));
        String xpath = column.getXPath();
        Enumeration en = StringUtil.enumerate(paths.getKeys());
        while (en.hasMoreElements()) {
            if (StringUtil.matchesText(StringUtil.trimEnd((String) en.nextElement(), "."), xpath, true)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean isStringType(String nativeType) {
        // Any native type whose name contains "URL", in any case, also counts as a string.
        return super.isStringType(nativeType) || StringUtil.includes(nativeType, "URL", true);
    }

    @Override
    protected Object lookupValue(ComparisonPredicate predicate, ColumnDefinition2 column) throws ProtocolException {
        String inFilterOption = FilterCompiler.matchFilter(column, Operator.IN);
        boolean hasInFilterOption = !StringUtil.isEmpty(inFilterOption);
        if (hasInFilterOption) {
            if (!StringUtil.contains(BULK_ATTRIBUTES, inFilterOption, true)) {
                return null;
            }
            // The halve setting is read once and then reset to false, so one request to halve
            // affects only this lookup.
            boolean halveResultSize = false;
            if (this.settings != null) {
                Object halveSettingValue = this.settings.get("HalveSliceSize");
                halveResultSize = halveSettingValue != null && ((Boolean) halveSettingValue).booleanValue();
                this.settings.put("HalveSliceSize", false);
            }
            // The slice is 75 for the listed order tables and 250 otherwise, capped at the number
            // of array values.
            int desiredSliceSize = StringUtil.contains(ShopifyTableGenerator.orderTables, column.getTableName(), true) ? 75 : 250;
            int numConditions = -1;
            if (predicate.getValue() instanceof ArrayValue) {
                numConditions = ((ArrayValue) predicate.getValue()).getValues().length;
                desiredSliceSize = Math.min(desiredSliceSize, numConditions);
            }
            // Worked cases on a 250 table: with 40 values and no halving, the slice is 40, and
            // since 40 <= 40 the method returns null. With halving, 40 becomes 20 and an
            // InCondition of 20 is returned. A slice of 1 cannot be halved, so the error is set
            // and null is returned.
            int actualResultSize = desiredSliceSize;
            if (halveResultSize) {
                if (actualResultSize <= 1) {
                    this.error = ErrorFactory.create(false);
                    return null;
                }
                actualResultSize /= 2;
            } else if (numConditions != -1 && numConditions <= actualResultSize) {
                return null;
            }
            // Evaluative predicates get EvaluativeIn mode; all others get RestrictedIn.
            InCondition.Mode conditionMode = predicate instanceof EvaluativePredicate ? InCondition.Mode.EvaluativeIn : InCondition.Mode.RestrictedIn;
            return new InCondition(conditionMode, actualResultSize);
        }
        boolean hasEqualFilterOption = !StringUtil.isEmpty(FilterCompiler.matchFilter(column, Operator.EQUAL));
        // An EQUAL filter column gets an Ultimate InCondition when it has the mirror option or
        // when its argument type ends in "!" or contains "ID". For example, "ID!" meets both of
        // the last two tests.
        if (hasEqualFilterOption) {
            String argumentType = column.getOption("other:argumentType");
            boolean hasMirrorOption = StringUtil.toBoolean(column.getOption("other:mirror"), false);
            boolean isInputType = StringUtil.endsWith(argumentType, "!", true);
            boolean isIdType = StringUtil.includes(argumentType, "ID", true);
            if (hasMirrorOption || isInputType || isIdType) {
                return new InCondition(InCondition.Mode.Ultimate);
            }
        }
        return super.lookupValue(predicate, column);
    }

    public Exception getError() {
        return this.error;
    }
}
