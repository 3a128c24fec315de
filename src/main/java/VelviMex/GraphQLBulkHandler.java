/*
 * Sends one bulk GraphQL request, streams the response into a row processor, and turns a reported
 * server error into a retryable one. handle prepares the query, the streaming reader and the
 * request writer, then sends the body. It finishes the reader and forwards the rows before
 * checking the first error the parser collected. retryOnServerError halves one page size stored in
 * the session map, so that the retry asks for fewer rows.
 */
package VelviMex;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Runs a GraphQL bulk query and forwards its results.
 */
public class GraphQLBulkHandler implements MetadataLoader {

	/**
	 * Create a new GraphQLBulkHandler
	 */
	public GraphQLBulkHandler() {
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public void handle(OperationContext context) throws ProtocolException {
		final QueryContext2 strategy = new QueryContext2(context);
		ConnectionSettings settings = (ConnectionSettings)strategy.getSettings();
		BulkQueryHandler.applyPageSize(context);
		BulkAwareQuery handler = new BulkAwareQuery(strategy);
		handler.run();
		RequestHandler sink = BulkQueryHandler.createRowProcessor(context, handler, false);
		ResponseErrorParser parser = ShopifyApiHelper.createDefaultOptions();
		JsonPaginationReader reader = GraphQlUtils.createResponseReader(context, sink, handler, parser, new String[] { "/json" });
		reader.setStreaming(true);
		OperationStreamReader pipeline = ShopifyApiHelper.createRequest(strategy.getOperationContext());
		RequestWriter requestWriter = new RequestWriter(pipeline, reader);
		requestWriter.setUnauthorizedHandler(new UnauthorizedHandler(context));
		String body = handler.buildJson();
		if (ShopifyApiHelper.isProxyEndpoint(settings)) {
			// For a proxy endpoint the query JSON is wrapped as
			// {"graphQLParams":<query>,"version":"<api version>"}.
			body = "{\"graphQLParams\":"+body+",\"version\":\""+ShopifyApiHelper.getApiVersion(settings)+"\"}";
		}
		requestWriter.setBody(body);
		requestWriter.send();
		reader.finish();

		// Rows are forwarded before errors are checked, so rows already read are passed on even
		// when an error is thrown afterwards.
		sink.forward(strategy);
		retryOnServerError(context, handler, parser.buildFirstError());
	}

	private static void retryOnServerError(OperationContext context, BulkAwareQuery queryBlock, ProtocolException e) throws ProtocolException {
		ProtocolException err = ShopifyApiHelper.findFirstError(e, context);
		// No error found means nothing is thrown and the call simply returns.
		if (err == null) {
			return;
		}
		// Only INTERNAL_SERVER_ERROR qualifies for a retry, and never for the two customer-segment
		// operations. Any other error is rethrown unchanged at the end.
		if (StringUtils.equalsIgnoreCase(StringUtils.getMessage(err), "INTERNAL_SERVER_ERROR", true) && !StringUtils.containsIgnoreCase(new String[] { "CustomerSegmentMembers", "CustomerSegmentMembersQueries" }, queryBlock.getOperationInfo().getName(), true)) {
			FilterCompiler conn = queryBlock.getConnection();
			QueryContext3 statement = (QueryContext3)context.getAttribute("statement");
			// with "HalveSliceSize" configured, an "IN" filter on a bulk attribute with more than one value rethrows the error unchanged
			if (conn != null && statement.getSession().getProperties().containsKey("HalveSliceSize")) {
				HashMap<Criterion, ColumnDefinition2> conditions = conn.getConditions();
				@SuppressWarnings("unchecked") Enumeration<ArgumentKey> keys = (Enumeration<ArgumentKey>)StringUtils.keysOf(conditions);
				while (keys.hasMoreElements()) {
					ArgumentKey key = keys.nextElement();
					String op = FilterCompiler.matchFilter(conditions.get(key), Operator.IN);
					if (StringUtils.containsIgnoreCase(BulkQueryFilter.BULK_ATTRIBUTES, op, true) && key.getValue() instanceof ListExpression && ((ListExpression)key.getValue()).getItems().length > 1) {
						throw err;
					}
				}
			}
			@SuppressWarnings("unchecked") Hashtable<Integer,Integer> map = (Hashtable<Integer,Integer>)Names.getAttribute(Names.getSession(context), "PaginationDepthToPageSizesMap");
			// Walks the depths from key size down to 1 and halves the first page size above 1. For
			// example, {1:250, 2:50} becomes {1:250, 2:25}. If every size is 1, nothing changes.
			// The loop expects keys 1 to size.
			for(int i = map.size(); i> 0; i--) {
				int val = map.get(i);
				if (val>1) {
					map.put(i, val/2);
					break;
				}
			}
			RetryableException retry = ExceptionFactory.create(ErrorInfo2.fromException(err).getCode(), err);
			if (Names.isEnabled(context)) ExceptionFactory.setRetryCount(retry, 1);
			throw retry;
		}
		throw err;
	}
}
