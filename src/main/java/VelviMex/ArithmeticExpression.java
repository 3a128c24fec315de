/*
 * Evaluates a binary arithmetic or concatenation expression over two operand executors. execute
 * runs the left operand and then the right, and returns null as soon as either yields null. It
 * then asks prepare for the result type, which is worked out once from both operands' types and
 * cached. That type chooses the arithmetic: integer codes go through computeLong and are narrowed,
 * decimal codes through computeDecimal and floating codes through computeDouble. Every conversion
 * of an operand value goes through the session's Dialect.
 */
package VelviMex;

import java.math.BigDecimal;
import java.sql.Types;

public final class ArithmeticExpression extends AbstractTypeSupport {

    private final QueryExecutor     leftOperand;
    private final QueryExecutor     rightOperand;
    private final ArithmeticOperator operator;
    /**
     * Filled by the first prepare call and reused afterwards, so later changes in the operands'
     * types are not seen.
     */
    private       ResultHandle      cachedType;

    public ArithmeticExpression(final QueryExecutor left, final ArithmeticOperator op, final QueryExecutor right) {
        leftOperand  = left;
        operator     = op;
        rightOperand = right;
    }

    @Override
    public Object execute(final AbstractSessionContext context, final ExecutionOptions args) throws Exception {
        final Object leftValue = leftOperand.execute(context, args);
        
        // A null left operand short-circuits, and the right operand is never executed.
        if (leftValue == null) {
            return null;
        }
        
        final Object rightValue = rightOperand.execute(context, args);
        
        if (rightValue == null) {
            return null;
        }
        
        final Dialect dialect = context.getDialect();
        
        // CONCAT converts both values to strings, with an empty string as the conversion fallback,
        // and does not consult the result type.
        if (ArithmeticOperator.CONCAT == operator) {
            return (dialect.asString(leftValue, "") + dialect.asString(rightValue, ""));
        }
        
        final ResultHandle resultType = prepare(context);
        
        // PLUS also concatenates when the combined type is VARCHAR, so values 'ab' and 'cd' give
        // 'abcd'.
        if (ArithmeticOperator.PLUS == operator && Types.VARCHAR == resultType.dataType) {
            return (dialect.asString(leftValue, "") + dialect.asString(rightValue, ""));
        }
        
        switch (resultType.dataType) {
            case Types.TINYINT:
                // Narrowing keeps only the low bits: a TINYINT sum of 100 and 100 is computed as
                // the long 200 and returned as (byte)200, which is -56.
                return (byte)(int)computeLong(context, leftValue, rightValue, operator);

            case Types.BIGINT:
                return computeLong(context, leftValue, rightValue, operator);

            case Types.INTEGER:
                return (int)computeLong(context, leftValue, rightValue, operator);

            case Types.DECIMAL:
                return computeDecimal(context, leftValue, rightValue, operator);

            case Types.NUMERIC:
                return computeDecimal(context, leftValue, rightValue, operator);

            case Types.FLOAT:
                return (float)computeDouble(context, leftValue, rightValue, operator);

            case Types.DOUBLE:
                return computeDouble(context, leftValue, rightValue, operator);

            case Types.SMALLINT:
                return (short)(int)computeLong(context, leftValue, rightValue, operator);

            // Driver-specific type codes
            case 5000:
                return (short)(int)computeLong(context, leftValue, rightValue, operator);

            case 5001:
                return (int)computeLong(context, leftValue, rightValue, operator);

            case 5002:
                return computeLong(context, leftValue, rightValue, operator);

            case 5003:
                return computeDecimal(context, leftValue, rightValue, operator);

            // Any other type code ends here with an error, for example a VARCHAR result combined
            // with MINUS.
            default:
                throw SqlErrors.create(ErrorCategory.SQL, "Unable to evaluate the expression.");
        }
    }
    
    @Override
    public ResultHandle prepare(final AbstractSessionContext context) throws Exception {
        // The left type is the default; when TypeUtil.takesPrecedence(leftType, rightType) returns
        // true, the right operand's type replaces it.
        if (cachedType == null) {
            cachedType = leftOperand.prepare(context);
            
            final ResultHandle anotherType = rightOperand.prepare(context);
            
            if (TypeUtil.takesPrecedence(cachedType.dataType, anotherType.dataType)) {
                cachedType = anotherType;
            }
        }
        
        return cachedType;
    }
    
    @Override
    public boolean isReady() throws Exception {
        // Ready only when both operands report ready.
        return leftOperand.isReady() && rightOperand.isReady();
    }

    /**
     * Both values are converted with 0 as the fallback. Long arithmetic wraps on overflow, and
     * DIVIDE or MODULUS by zero throws ArithmeticException.
     */
    private long computeLong(final AbstractSessionContext context, final Object leftValue, final Object rightValue, final ArithmeticOperator operator) throws Exception {
        final Dialect dialect = context.getDialect();
        
        final long leftNum  = dialect.asLong(leftValue,  0L);
        final long rightNum = dialect.asLong(rightValue, 0L);
        
        if (ArithmeticOperator.PLUS == operator) {
            return (leftNum + rightNum);
        }
        
        if (ArithmeticOperator.MINUS == operator) {
            return (leftNum - rightNum);
        }
        
        if (ArithmeticOperator.MODULUS == operator) {
            return (leftNum % rightNum);
        }
        
        if (ArithmeticOperator.MULTIPLY == operator) {
            return (leftNum * rightNum);
        }
        
        if (ArithmeticOperator.DIVIDE == operator) {
            // Integer division truncates toward zero, so 7 / 2 is 3 and -7 / 2 is -3.
            return (leftNum / rightNum);
        }
        
        throw SqlErrors.create(ErrorCategory.SQL, "Unable to evaluate the expression.");
    }

    /**
     * Double arithmetic follows IEEE 754: dividing by zero gives Infinity or NaN instead of
     * throwing, so 1.0 / 0.0 is Infinity and 0.0 / 0.0 is NaN.
     */
    private double computeDouble(final AbstractSessionContext context, final Object leftValue, final Object rightValue, final ArithmeticOperator operator) throws Exception {
        final Dialect dialect = context.getDialect();
        
        final double leftNum  = dialect.asDouble(leftValue,  0.0);
        final double rightNum = dialect.asDouble(rightValue, 0.0);
        
        if (ArithmeticOperator.PLUS == operator) {
            return (leftNum + rightNum);
        }
        
        if (ArithmeticOperator.MINUS == operator) {
            return (leftNum - rightNum);
        }
        
        if (ArithmeticOperator.MODULUS == operator) {
            return (leftNum % rightNum);
        }
        
        if (ArithmeticOperator.MULTIPLY == operator) {
            return (leftNum * rightNum);
        }
        
        if (ArithmeticOperator.DIVIDE == operator) {
            return (leftNum / rightNum);
        }
        
        throw SqlErrors.create(ErrorCategory.SQL, "Unable to evaluate the expression.");
    }

    /**
     * BigDecimal.divide throws ArithmeticException when dividing by zero.
     */
    private BigDecimal computeDecimal(final AbstractSessionContext context, final Object leftValue, final Object rightValue, final ArithmeticOperator operator) throws Exception {
        final Dialect dialect = context.getDialect();
        
        final BigDecimal leftNum  = dialect.asDecimal(leftValue,  (BigDecimal)null);
        final BigDecimal rightNum = dialect.asDecimal(rightValue, (BigDecimal)null);
        
        if (ArithmeticOperator.PLUS == operator) {
            return leftNum.add(rightNum);
        }
        
        if (ArithmeticOperator.MINUS == operator) {
            return leftNum.subtract(rightNum);
        }
        
        if (ArithmeticOperator.MULTIPLY == operator) {
            return leftNum.multiply(rightNum);
        }
        
        if (ArithmeticOperator.DIVIDE == operator) {
            // DECIMAL128 rounds the quotient to 34 significant digits with half-even rounding, so
            // 1 / 3 yields 0.333… with 34 threes instead of failing on a non-terminating
            // expansion.
            return leftNum.divide(rightNum, java.math.MathContext.DECIMAL128);
        }
        
        if (ArithmeticOperator.MODULUS == operator) {
            // The remainder takes the sign of the left operand, so -7 remainder 3 is -1; it also
            // throws on a zero divisor.
            return leftNum.remainder(rightNum);
        }
        
        throw SqlErrors.create(ErrorCategory.SQL, "Unable to evaluate the expression.");
    }

}
