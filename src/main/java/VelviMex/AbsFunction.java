/*
 * Implements ABS on one argument and returns null for a null argument. Integer, Long, Float,
 * Double and BigDecimal values keep their own type.
 */
package VelviMex;

import java.math.BigDecimal;

public class AbsFunction extends ScalarFunction
{
    public AbsFunction() {
        super("ABS", -99, 1, 1);
    }
    
    @Override
    public Object evaluate(final QueryContext context, final Object[] args) throws Exception {
        this.checkArgumentCount(args);
        if (this.isNull(args[0])) {
            return null;
        }
        final Object value = args[0];
        if (value instanceof Integer) {
            return Math.abs((int) value);
        }
        if (value instanceof Double) {
            return Math.abs((double) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).abs();
        }
        if (value instanceof Long) {
            return Math.abs((long) value);
        }
        if (value instanceof Float) {
            return Math.abs((float) value);
        }
        final double number = NumberConverter.toDouble(args[0], 0.0);
        return Math.abs(number);
    }
}
