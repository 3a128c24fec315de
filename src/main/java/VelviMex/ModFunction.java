/*
 * Evaluates MOD through the base function and converts a non-null result to a type chosen from the
 * two operand types. getResultInfo picks that type once and caches it for the life of the
 * instance. Later calls, and the conversion in evaluate, reuse that first answer whatever context
 * they pass.
 */
package VelviMex;

import java.util.List;

public final class ModFunction extends FunctionExpression {
    private ResultInfo cache;

    public ModFunction(FunctionCall c, List<QueryExecutor> args) {
        super(c, "MOD", args);
    }

    @Override
    public Object evaluate(EvalContext env, ExecutionOptions args) throws Exception {
        Object result = super.evaluate(env, args);
        if (result == null)
            return null;

        ResultInfo rei = getResultInfo(env);

        return env.getConverter().convert(result, rei.dataType, rei.scale, null);
    }

    @Override
    public ResultInfo getResultInfo(EvalContext env) throws Exception {
        if (cache == null) {
            ResultInfo leftResultInfo = getArgument(0).getResultInfo(env);
            ResultInfo rightResultInfo = getArgument(1).getResultInfo(env);

            // the result type follows the operand types, else the right operand's type
            int resultType = -99;
            // Types 8, 3 and 6 win, in that order, if either operand has them; otherwise only the
            // right operand's type counts, e.g. left 4 and right -5 give -5, and a type outside
            // the list fails.
            if (leftResultInfo.dataType == 8 || rightResultInfo.dataType == 8)
                resultType = 8;

            else if (leftResultInfo.dataType == 3 || rightResultInfo.dataType == 3)
                resultType = 3;

            else if (leftResultInfo.dataType == 6 || rightResultInfo.dataType == 6)
                resultType = 6;

            else if (rightResultInfo.dataType == 5003)
                resultType = 5003;
            else if (rightResultInfo.dataType == -5)
                resultType = -5;
            else if (rightResultInfo.dataType == 5002)
                resultType = 5002;
            else if (rightResultInfo.dataType == 4)
                resultType = 4;
            else if (rightResultInfo.dataType == 5001)
                resultType = 5001;
            else if (rightResultInfo.dataType == 5)
                resultType = 5;
            else if (rightResultInfo.dataType == 5000)
                resultType = 5000;
            else if (rightResultInfo.dataType == -6)
                resultType = -6;

            if (resultType == -99)
                throw ErrorBuilder.create(ErrorCategory.SQL, "Invalid MOD expression.");

            // The first three entries of the dialect defaults fill the remaining ResultInfo
            // fields.
            int[] builtin = TypeDefaults.lookup(env.getDialect(), resultType, null, null, null, false);

            cache = new ResultInfo(resultType, builtin[0], builtin[1], builtin[2]);
        }

        return cache;
    }
}
