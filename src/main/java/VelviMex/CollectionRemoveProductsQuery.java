/*
 * Polls a job for completion: each poll selects the Id and Done columns from Jobs for one job id,
 * and the job counts as complete once Done reads as true.
 */
package VelviMex;

public class CollectionRemoveProductsQuery extends AbstractJobPoller
{
	public static final String[] ALLOWED_QUERIES = new String[]
    {
            "collectionRemoveProducts"
    };

	public CollectionRemoveProductsQuery(OperationContext context, JobResponse resp, boolean strictCodeMode, int pollCount, boolean bulkApiHint) throws ProtocolException
    {
		super(context, resp, strictCodeMode, pollCount, bulkApiHint);
	}

	@Override
	protected SelectBlock buildJobRequest(String jobId) 
    {
		SelectBlock request = new SelectBlock(null);
		ClauseList clauses = new ClauseList();
		clauses.add(new ColumnRef("Id"));
        clauses.add(new ColumnRef("Done"));
		request.setColumns(clauses);

		QuerySpec spec = new QuerySpec.Builder("Jobs").build();
		request.setSource(spec);

		// Limits the select to the job whose Id equals the given id, compared as a string literal.
		ExpressionNode node = new ArgumentKey(new ColumnRef("Id"), Operator.EQUAL, 
            new Literal(DataType.STRING, jobId));
		request.setCondition(node);

		return request;
	}

	@Override
	protected boolean isComplete(ValueMap response) throws ProtocolException 
    {
        String resp = response.get("Done");

		// false is passed as the default when Done is read.
		return StringUtil.toBoolean(resp, false);
	}

}
