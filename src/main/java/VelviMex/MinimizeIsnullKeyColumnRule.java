/*
 * A join rule registered under JoinPolicy.MinimizeIsnullKeyColumn that wraps each accepted block
 * in a DmlStatement and runs an IsnullKeyColumnMinimizer over it.
 */
package VelviMex;

import java.util.List;

final class MinimizeIsnullKeyColumnRule
    extends JoinCriteriaRule
{

    public MinimizeIsnullKeyColumnRule(ApiClient client, List<Exception> errors)
    {
        super(JoinPolicy.MinimizeIsnullKeyColumn, client, errors);
    }

    @Override
	public void apply(QueryBlock block, ResultSink sink)
    {
        try
        {
            IsnullKeyColumnMinimizer minimizer = new IsnullKeyColumnMinimizer(super.client);
            minimizer.minimize(new DmlStatement(block));
        }
        catch (Exception e)
        {
            // A failure is added to the shared errors list instead of propagating; the sink is not
            // used.
            super.errors.add(e);
        }
    }

    @Override
	protected boolean accepts(QueryBlock block)
    {
        return super.matches(block);
    }
}
