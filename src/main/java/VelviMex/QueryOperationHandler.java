/*
 * JSON query handler that fixes the query node and operation names and forwards entries, keys and
 * fragment spreads straight to the inherited target.
 */
package VelviMex;

public abstract class QueryOperationHandler extends AbstractJsonDataQuery {
  public QueryOperationHandler(boolean isUpstream) {
    super(isUpstream);
  }

  @Override
  protected String getQueryNodeName() {
    return "other:queryName";
  }

  @Override
  protected String getOperationName() {
    return "QueryOperationName";
  }

  @Override
  protected void addEntry(String id, String type, String value) {
    target.put(id, type, value);
  }

  @Override
  protected void addKey(String arg) {
    target.add(arg);
  }

  @Override
  protected void addFragmentSpread(String arg) {
    target.addFragmentSpread(arg);
  }

  @Override
  protected String buildKey(String tag, ArgumentDescriptor ads) {
    // E.g. tag "q", type "Int" and argument name "id" give "qInt_id".
    return tag + ads.getType() + "_" + ads.getAttribute("other:argumentName");
  }
}
