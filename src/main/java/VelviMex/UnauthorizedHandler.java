package VelviMex;

/**
 * On a 401 for a storefront query, clears the saved storefront access token and has the request sent once more; other errors are rethrown.
 */
public class UnauthorizedHandler implements ResponseErrorHandler
{
    DataConnection connection;
    DmlStatement query;
    String storefrontAccessCountry;

    public UnauthorizedHandler(ExecutionContext context) throws ProtocolException
    {
        this((OperationContext) context);
    }

    public UnauthorizedHandler(OperationContext context) throws ProtocolException
    {
        this.connection = (DataConnection)context.get("connection");
        this.query = (DmlStatement)context.get("query");
        ExpressionNode filterExp = null;
        if (this.query != null)
            filterExp = this.query.getTable();
        // The name of the query's table decides whether the storefront path is used.
        if (filterExp != null)
            this.storefrontAccessCountry = filterExp.getName();
    }

    @Override
    public void onWarning(String msg) { }

    @Override
    public void handleError(int status, byte[] buff, ProtocolException error) throws ProtocolException
    {
        // A null error means nothing is thrown, whatever the status.
        if (error != null)
        {
            if (status == 401)
            {
                String msg = StringUtil.nullToDefault(StringUtil.getMessage(error), "").trim();
                // The token is cleared only when the message contains [UNAUTHORIZED], matched
                // without regard to case.
                if (BulkApiUtils.usesStorefront(this.storefrontAccessCountry) && (connection != null) && (StringUtil.contains(msg, "[UNAUTHORIZED]", true)))
                {
                    ConnectionUtil.setValue(((ConnectionSettings) connection).getContext(), "StorefrontAccessToken", null);
                    // With the token cleared, the read sends the request once more with the token it finds then.
                    RetryableException retry = ExceptionFactory.create(ErrorInfo2.fromException(error).getCode(), error);
                    ExceptionFactory.setRetryCount(retry, 1);
                    throw retry;
                }
                // Any other 401 is rethrown, wrapped.
                throw ExceptionFactory.wrap(ErrorInfo2.builderFrom(error).build(), error);
            }
            throw error;
        }
    }
}
