/*
 * Callback interface for reporting on SQL nodes: each method receives the SqlNode concerned, and
 * many also take a SqlType, an int or long number, or a String. The methods come in node-only and
 * typed variants of the same kinds of report, such as start and end, messages, warnings, errors,
 * conversions, names and aliases.
 */
package VelviMex;

public interface NodeEventListener {
    void onNode(SqlNode sqlNode);

    void onNodeMessage(SqlNode sqlNode, String str);

    void onTypeMessage(SqlNode sqlNode, SqlType sqlType, String str);

    void onLongValue(SqlNode sqlNode, long j, String str);

    void onLongLimit(SqlNode sqlNode, long j, String str);

    void onType(SqlNode sqlNode, SqlType sqlType);

    void onTypeMismatch(SqlNode sqlNode, SqlType sqlType, String str);

    void onNodeWarning(SqlNode sqlNode, String str);

    void onTypeWarning(SqlNode sqlNode, SqlType sqlType, String str);

    void onNodeError(SqlNode sqlNode, String str);

    void onTypeError(SqlNode sqlNode, SqlType sqlType, String str);

    void onTypeConversion(SqlNode sqlNode, SqlType sqlType, String str);

    void onTypeCast(SqlNode sqlNode, SqlType sqlType, String str);

    void onTypeUnsupported(SqlNode sqlNode, SqlType sqlType, String str);

    void onTypeDefault(SqlNode sqlNode, SqlType sqlType, String str);

    void onNodeStart(SqlNode sqlNode);

    void onTypeResolved(SqlNode sqlNode, SqlType sqlType);

    void onIntValue(SqlNode sqlNode, int i, String str);

    void onNodeEnd(SqlNode sqlNode);

    void onNodeInfo(SqlNode sqlNode, String str);

    void onNodeSkipped(SqlNode sqlNode);

    void onNodeText(SqlNode sqlNode, String str);

    void onNodeAlias(SqlNode sqlNode, String str);

    void onNodeName(SqlNode sqlNode, String str);
}
