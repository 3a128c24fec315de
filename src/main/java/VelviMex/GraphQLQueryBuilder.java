/*
 * Builds GraphQL text from slash-separated paths. Each call walks or extends a tree of nodes under
 * a root named "/", whose children are the "query" or "mutation" operation nodes, and hangs
 * fields, arguments, fragment spreads or directives on the node at the end of the path. Repeated
 * paths reuse existing nodes, matched by name and alias. toGraphQL writes the tree depth-first
 * with CRLF line ends, splices in the operation name and the variables declared on the root, and
 * appends the raw fragment blocks. Whether addField and addArgument go to the mutation depends on
 * whether a mutation path was added earlier.
 */
package VelviMex;

import java.util.Hashtable;
import java.util.Vector;

public class GraphQLQueryBuilder
{
    /**
     * Tree root: its children are the operation nodes, and its arguments are the variable
     * declarations that toGraphQL writes after the keyword.
     */
    protected GraphQLNode root;
    /**
     * Named text blocks appended verbatim after the operation; adding under an existing name
     * replaces its text.
     */
    protected Hashtable<String, String> fragments;
    private String operationName;
    private final String queryKeyword = "query";
    private final String mutationKeyword = "mutation";
    
    /**
     * Alias setting used only by toString; build and toGraphQL take their own flag.
     */
    private boolean aliases;

    public GraphQLQueryBuilder() {
        this.root = new GraphQLNode("/");
        this.fragments = new Hashtable<String, String>();
    }
    
    /**
     * Null or empty paths add nothing.
     */
    public void query(final String path) {
        if (!StringUtils.isNullOrEmpty(path)) {
            this.field("/query/" + path);
        }
    }
    
    public void mutation(final String path) {
        if (!StringUtils.isNullOrEmpty(path)) {
            this.field("/mutation/" + path);
        }
    }
    
    /**
     * Example: "//query//user/name/" normalizes to "query/user/name" and creates whichever of the
     * query, user and name nodes are missing, in that order.
     */
    public void field(final String path) {
        this.addNode(StringUtils.split(normalizePath(path), "/"), 0, this.root, null, GraphQLNode.NodeKind.FIELD, null);
    }
    
    public void queryWithArgs(final String path, final String argumentPath, final String value) {
        if (!StringUtils.isNullOrEmpty(path)) {
            this.fieldWithArgs("/query/" + path, argumentPath, value);
        }
    }
    
    public void mutationWithArgs(final String path, final String argumentPath, final String value) {
        if (!StringUtils.isNullOrEmpty(path)) {
            this.fieldWithArgs("/mutation/" + path, argumentPath, value);
        }
    }
    
    /**
     * Creates the field at path if it is missing, then lays the argument path out beneath it. For
     * example, path "/query/user" with argument path "filter/id" and value "1" writes
     * user(filter:{id:1}).
     */
    public void fieldWithArgs(final String path, final String argumentPath, final String value) {
        this.addNode(StringUtils.split(normalizePath(path), "/"), 0, this.root, StringUtils.split(normalizePath(argumentPath), "/"), GraphQLNode.NodeKind.ARGUMENT, value);
    }
    
    public void queryFragment(final String path) {
        if (!StringUtils.isNullOrEmpty(path)) {
            this.fragment("/query/" + path);
        }
    }
    
    public void mutationFragment(final String path) {
        if (!StringUtils.isNullOrEmpty(path)) {
            this.fragment("/mutation/" + path);
        }
    }
    
    /**
     * The last segment becomes a FRAGMENT node, written as a "...Name" spread inside a block for
     * its parent.
     */
    public void fragment(final String path) {
        this.addNode(StringUtils.split(normalizePath(path), "/"), 0, this.root, null, GraphQLNode.NodeKind.FRAGMENT, null);
    }
    
    public void addRawBlock(final String name, final String text) {
        // Empty text adds nothing. One or more backslashes before r or n count as one escape.
        // Because \r\n is tried first in the last pattern, a CR LF pair stays a single line break.
        if (!StringUtils.isNullOrEmpty(text)) {
            // Turn escaped \r and \n into real line breaks and normalize them to CRLF.
            this.fragments.put(name, StringUtils.replaceAll(StringUtils.replaceAll(StringUtils.replaceAll(text, "\\\\+r", "\r"), "\\\\+n", "\n"), "(\\r\\n|\\r|\\n)", "\r\n"));
        }
    }
    
    public void mutationWithDirective(final String fieldPath, final String directiveName, final String argumentPath, final String value) {
        if (!StringUtils.isNullOrEmpty(fieldPath)) {
            this.addDirective("/mutation/" + fieldPath, directiveName, argumentPath, value);
        }
    }
    
    public void addDirective(final String fieldPath, final String directiveName, final String argumentPath, final String value) {
        if (StringUtils.isNullOrEmpty(fieldPath) || StringUtils.isNullOrEmpty(directiveName)) {
            return;
        }
        // addNode with FIELD returns the node at the end of the path, new or existing, so the
        // directive lands on that exact field.
        final GraphQLNode fieldNode = this.addNode(StringUtils.split(normalizePath(fieldPath), "/"), 0, this.root, null, GraphQLNode.NodeKind.FIELD, null);
        GraphQLNode directive = this.findNode(directiveName, null, fieldNode.getDirectives());
        if (directive == null) {
            directive = new GraphQLNode(directiveName, GraphQLNode.NodeKind.DIRECTIVE);
            fieldNode.getDirectives().add(directive);
        }
        if (!StringUtils.isNullOrEmpty(argumentPath)) {
            this.addArgument(directive.getArguments(), StringUtils.split(normalizePath(argumentPath), "/"), value, 0);
        }
    }
    
    public String toGraphQL(final boolean withAliases) {
        final StringBuilder sb = new StringBuilder();
        final Vector topNodes = this.root.getChildren();
        this.appendNodes(topNodes, sb, withAliases);
        // Variables declared on "/" are written as the operation's arguments.
        if (this.root.getArguments().size() > 0 && topNodes.size() > 0) {
            final StringBuilder declarations = new StringBuilder();
            this.appendArguments(this.root.getArguments(), declarations, true);
            // The offset is the length of the first operation's name, which is the point right
            // after its keyword when no alias is written before it.
            sb.insert(((GraphQLNode)topNodes.get(0)).getName().length(), declarations);
        }
        // The operation name goes right after the leading "query"/"mutation" keyword.
        if (!StringUtils.isNullOrEmpty(this.operationName) && topNodes.size() > 0 && sb.length() > 0) {
            // This insert comes after the declarations at the same offset, so the name ends up
            // before them: "query {" becomes "query($id:ID) {" and then "query GetUser($id:ID) {".
            sb.insert(((GraphQLNode)topNodes.get(0)).getName().length(), " " + this.operationName);
        }
        // Fragment blocks follow the operation, each ending in CRLF, in the order
        // StringUtils.getKeys returns the keys.
        for (final String element : java.util.Collections.list(StringUtils.getKeys(this.fragments))) {
            sb.append(this.fragments.get(element)).append("\r\n");
        }
        return sb.toString();
    }
    
    /** Sets whether toString writes the aliases of the fields, and gives the builder back. */
    public GraphQLQueryBuilder withAliases(final boolean withAliases) {
        this.aliases = withAliases;
        return this;
    }

    @Override
    public String toString() {
        return this.toGraphQL(this.aliases);
    }
    
    /**
     * Recursively handles segment n of the path under graphQLNode, creating missing intermediate
     * nodes as FIELDs with any alias from the segment. At the last segment it creates a FIELD or
     * FRAGMENT only if no node with that name and alias exists; for ARGUMENT it ensures the field
     * exists and lays array2 out as its arguments. An existing node is returned as it is, whatever
     * its kind.
     */
    private GraphQLNode addNode(final String[] array, final int n, final GraphQLNode graphQLNode, final String[] array2, final GraphQLNode.NodeKind nodeKind, final String value) {
        final String segment = array[n];
        String alias = null;
        String name;
        // A path segment may be written as alias:name.
        final int colon = segment.indexOf(":");
        if (colon > -1) {
            name = segment.substring(colon + 1);
            alias = segment.substring(0, colon);
        }
        else {
            name = segment;
        }
        final Vector siblings = graphQLNode.getChildren();
        GraphQLNode graphQLNode2 = this.findNode(name, alias, siblings);
        if (n < array.length - 1) {
            if (graphQLNode2 == null) {
                graphQLNode2 = new GraphQLNode(name, alias, null, GraphQLNode.NodeKind.FIELD);
                siblings.add(graphQLNode2);
            }
            return this.addNode(array, n + 1, graphQLNode2, array2, nodeKind, value);
        }
        if (n == array.length - 1) {
            if (nodeKind == GraphQLNode.NodeKind.ARGUMENT) {
                if (graphQLNode2 == null) {
                    graphQLNode2 = new GraphQLNode(name, alias, null, GraphQLNode.NodeKind.FIELD);
                    siblings.add(graphQLNode2);
                }
                this.addArgument(graphQLNode2.getArguments(), array2, value, 0);
            }
            else if ((nodeKind == GraphQLNode.NodeKind.FIELD || nodeKind == GraphQLNode.NodeKind.FRAGMENT) && graphQLNode2 == null) {
                graphQLNode2 = new GraphQLNode(name, alias, null, nodeKind);
                siblings.add(graphQLNode2);
            }
        }
        return graphQLNode2;
    }
    
    /**
     * Finds or creates the argument named array[n] and recurses into its nested arguments. Only
     * the last segment gets the value, so setting the same argument path twice replaces the value,
     * and intermediate arguments hold none.
     */
    private void addArgument(final Vector<GraphQLNode> vector, final String[] array, final String value, final int n) {
        GraphQLNode graphQLNode = this.findNode(array[n], null, vector);
        if (graphQLNode == null) {
            graphQLNode = new GraphQLNode(array[n], null, null, GraphQLNode.NodeKind.ARGUMENT);
            vector.add(graphQLNode);
        }
        if (n < array.length - 1) {
            this.addArgument(graphQLNode.getArguments(), array, value, n + 1);
        }
        else {
            graphQLNode.setValue(value);
        }
    }
    
    /**
     * Linear search for the first node with this name whose alias StringUtils.areEqual matches;
     * null when there is none.
     */
    private GraphQLNode findNode(final String name, final String alias, final Vector<GraphQLNode> vector) {
        for (final GraphQLNode graphQLNode : vector) {
            if (graphQLNode.getName().equals(name) && StringUtils.areEqual(graphQLNode.getAlias(), alias)) {
                return graphQLNode;
            }
        }
        return null;
    }
    
    /**
     * A node without children is written on one line: optional alias, then name, arguments and
     * directives. A node with children gets a separate block for each fragment-spread child, then
     * one block for its other children if it has any. A node whose children are all spreads
     * appears only through those spread blocks.
     */
    private void appendNodes(final Vector<GraphQLNode> vector, final StringBuilder sb, final boolean withAliases) {
        for (final GraphQLNode graphQLNode : vector) {
            final Vector children = graphQLNode.getChildren();
            if (children.size() == 0) {
                if (withAliases && !StringUtils.isNullOrEmpty(graphQLNode.getAlias())) {
                    sb.append(graphQLNode.getAlias()).append(":");
                }
                sb.append(graphQLNode.getName());
                this.appendArguments(graphQLNode.getArguments(), sb, true);
                this.appendDirectives(graphQLNode.getDirectives(), sb);
                sb.append("\r\n");
            }
            else {
                final Vector<GraphQLNode> fields = new Vector<GraphQLNode>();
                for (int i = 0; i < children.size(); ++i) {
                    if (((GraphQLNode)children.get(i)).getKind() == GraphQLNode.NodeKind.FRAGMENT) {
                        this.appendFragment(graphQLNode, (GraphQLNode)children.get(i), sb, withAliases);
                    }
                    else {
                        fields.add((GraphQLNode)children.get(i));
                    }
                }
                if (fields.size() <= 0) {
                    continue;
                }
                if (withAliases && !StringUtils.isNullOrEmpty(graphQLNode.getAlias())) {
                    sb.append(graphQLNode.getAlias()).append(":");
                }
                sb.append(graphQLNode.getName());
                this.appendArguments(graphQLNode.getArguments(), sb, true);
                this.appendDirectives(graphQLNode.getDirectives(), sb);
                sb.append(" {").append("\r\n");
                this.appendNodes(fields, sb, withAliases);
                sb.append("}").append("\r\n");
            }
        }
    }
    
    private void appendFragment(final GraphQLNode graphQLNode, final GraphQLNode graphQLNode2, final StringBuilder sb, final boolean withAliases) {
        if (withAliases && !StringUtils.isNullOrEmpty(graphQLNode.getAlias())) {
            sb.append(graphQLNode.getAlias()).append(":");
        }
        sb.append(graphQLNode.getName());
        this.appendArguments(graphQLNode.getArguments(), sb, true);
        this.appendDirectives(graphQLNode.getDirectives(), sb);
        sb.append(" {").append("\r\n");
        sb.append("...").append(graphQLNode2.getName()).append("\r\n");
        sb.append("}").append("\r\n");
    }
    
    // Top-level arguments are wrapped in parentheses, nested ones in braces.
    private void appendArguments(final Vector<GraphQLNode> vector, final StringBuilder sb, final boolean topLevel) {
        // An empty argument list writes nothing, so no empty parentheses appear.
        if (vector == null || vector.size() == 0) {
            return;
        }
        if (topLevel) {
            sb.append("(");
        }
        else {
            sb.append("{");
        }
        for (int i = 0; i < vector.size(); ++i) {
            if (i > 0) {
                sb.append(", ");
            }
            final GraphQLNode graphQLNode = vector.get(i);
            sb.append(graphQLNode.getName()).append(":");
            final Vector nested = graphQLNode.getArguments();
            if (nested.size() > 0) {
                this.appendArguments(nested, sb, false);
            }
            else {
                // A leaf argument's value is written as given, quotes included; a null value comes
                // out as the text null.
                sb.append(graphQLNode.getValue());
            }
        }
        if (topLevel) {
            sb.append(")");
        }
        else {
            sb.append("}");
        }
    }
    
    private void appendDirectives(final Vector<GraphQLNode> vector, final StringBuilder sb) {
        for (final GraphQLNode graphQLNode : vector) {
            sb.append(" @").append(graphQLNode.getName());
            this.appendArguments(graphQLNode.getArguments(), sb, true);
        }
    }
    
    /**
     * Collapses runs of slashes and strips one leading and one trailing slash; "/" becomes empty,
     * which addArgument treats as the root.
     */
    public static String normalizePath(final String path) {
        if (path == null) {
            return null;
        }
        String normalized = StringUtils.replaceAll(path, "\\/+", "/");
        if (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }
    
    /**
     * Returns null until a query path exists; the search uses the root's own alias.
     */
    public GraphQLNode getQueryNode() {
        return this.findNode("query", this.root.getAlias(), this.root.getChildren());
    }
    
    public GraphQLNode getSelection() {
        return this.getQueryNode();
    }
    
    /**
     * Shorthand for query. addFragmentSpread, addFragment, build and getSelection likewise forward
     * to queryFragment, addRawBlock, toGraphQL and getQueryNode.
     */
    public void addPath(final String path) {
        this.query(path);
    }
    
    public void addFragmentSpread(final String path) {
        this.queryFragment(path);
    }
    
    public void addFragment(final String name, final String text) {
        this.addRawBlock(name, text);
    }
    
    public String build(final boolean withAliases) {
        return this.toGraphQL(withAliases);
    }
    
    /**
     * On "/" the argument declares an operation variable ($name with its type); on a query path
     * it is set on that field, nested along the slash-separated argument path.
     */
    public void addArgument(final String path, final String argumentPath, final String value) {
        // An empty or slash-only path puts the argument on the root as a variable declaration.
        // Otherwise it goes under mutation or query, depending on isMutation at call time.
        if (StringUtils.isNullOrEmpty(normalizePath(path))) {
            this.addArgument(this.root.getArguments(), StringUtils.split(normalizePath(argumentPath), "/"), value, 0);
        }
        else if (this.isMutation()) {
            this.mutationWithArgs(path, argumentPath, value);
        }
        else {
            this.queryWithArgs(path, argumentPath, value);
        }
    }

    /** Adds the field at the path under the document's root (the mutation in a mutation document). */
    public void addField(final String path) {
        if (this.isMutation()) {
            this.mutation(path);
        }
        else {
            this.query(path);
        }
    }

    /**
     * True once any path under "mutation" has been added. addField and addArgument check it on
     * every call, so the mutation path must be added first for later calls to follow it.
     */
    private boolean isMutation() {
        return this.findNode("mutation", null, this.root.getChildren()) != null;
    }
    
    /**
     * Only stored here; toGraphQL writes it when at least one operation node exists.
     */
    public void setOperationName(final String operationName) {
        this.operationName = operationName;
    }
}
