/*
 * Evaluates CASE: args[0] is the subject, then come (when, then) pairs, and an even argument count
 * means the last argument is the ELSE value.
 */
package VelviMex;

public class CaseFunction extends SqlFunction {

    private static ValueComparer comparer = new ValueComparer();
    private boolean strict;

    public CaseFunction() {
        this(false);
    }

    public CaseFunction(boolean strict) {
        super("CASE", -99, 1, 255);
        this.strict = strict;
    }

    @Override
    public Object evaluate(QueryContext context, Object[] args) throws Exception {
        int last;
        if (args.length > 0) {
            // Example: [x, 1, "a", 2, "b", "z"] has length 6, so hasElse is true and last is 4;
            // the pairs start at i = 1 and i = 3.
            boolean hasElse = (args.length % 2 == 0);
            last = hasElse ? args.length - 2 : args.length - 1;

            // A null subject selects the searched form, where each condition's text is read as a
            // boolean; a null or unparseable condition counts as false because the exception is
            // swallowed.
            if (args[0] == null) {
                for (int i = 1; i <= last; i += 2) {
                    boolean matched = false;
                    try {
                        matched = StringUtils.toBoolean(args[i].toString(), false);
                    } catch (Exception e) {
                    }
                    if (matched) return args[i + 1];
                }
            } else {
                Object value = args[0];
                for (int i = 1; i <= last; i += 2) {
                    // The first when-value equal to the subject wins; later pairs are not checked.
                    if (comparer.compare(value, args[i], Operator.EQUAL)) {
                        return args[i + 1];
                    }
                }
            }
            if (hasElse) return args[args.length - 1];
            else return null;
        } else return null;
    }

    @Override
    public boolean isStrict() {
        return strict;
    }
}
