/*
 * One node of a mutable GraphQL tree: name, alias and kind are fixed at construction, the value
 * can be changed, and three Vectors hold child fields, arguments and directives.
 */
package VelviMex;

import java.util.Vector;

/**
 * One node of the tree GraphQLQueryBuilder writes: a field (with its arguments and directives),
 * an argument (with a value or nested arguments), a fragment spread or a directive.
 */
public class GraphQLNode
{
    public enum NodeKind { FIELD, ARGUMENT, FRAGMENT, DIRECTIVE }
    
    private final String name;
    private final String alias;
    private String value;
    private final NodeKind kind;
    /**
     * The getters return these Vectors themselves, so callers build the tree by adding to them
     * directly.
     */
    private final Vector<GraphQLNode> children = new Vector<GraphQLNode>();
    private final Vector<GraphQLNode> arguments = new Vector<GraphQLNode>();
    private final Vector<GraphQLNode> directives = new Vector<GraphQLNode>();
    
    /**
     * A bare name gives a FIELD node with no alias and no value.
     */
    public GraphQLNode(final String name) {
        this(name, null, null, NodeKind.FIELD);
    }
    
    public GraphQLNode(final String name, final NodeKind kind) {
        this(name, null, null, kind);
    }
    
    public GraphQLNode(final String name, final String alias, final String value, final NodeKind kind) {
        this.name = name;
        this.alias = alias;
        this.value = value;
        this.kind = kind;
    }
    
    public String getName() {
        return this.name;
    }
    
    public String getAlias() {
        return this.alias;
    }
    
    public String getValue() {
        return this.value;
    }
    
    /**
     * The value is the only part of a node that can be replaced after construction.
     */
    public void setValue(final String value) {
        this.value = value;
    }
    
    public NodeKind getKind() {
        return this.kind;
    }
    
    public Vector<GraphQLNode> getChildren() {
        return this.children;
    }
    
    public Vector<GraphQLNode> getArguments() {
        return this.arguments;
    }
    
    public Vector<GraphQLNode> getDirectives() {
        return this.directives;
    }
}
