/*
 * A join rewrite rule that applies wherever canRewrite accepts the node. It builds the join
 * through a JoinBuilder over a projection placed on an empty filter, and all of them share the
 * rule's warnings list.
 */
package VelviMex;

import java.util.List;

public final class DefaultJoinRule extends JoinCriteriaRule {
    public DefaultJoinRule(JoinPolicy type, ApiClient client, List<Exception> warnings) {
        super(type, client, warnings);
    }

    @Override
    public void rewrite(Node node, RewriteContext context) {
        Filter filterNode = new Filter(null, this.warnings);
        Projection sourceNode = new Projection(filterNode, this.warnings);
        new JoinBuilder(sourceNode, this.warnings).build((JoinNode) node, this.client, context);
    }

    @Override
    protected boolean matches(Node node) {
        return canRewrite(node);
    }
}
