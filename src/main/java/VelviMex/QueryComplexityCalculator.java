/*
 * Estimates a GraphQL query's cost by walking its node tree depth first and summing ComplexityCost
 * values from the leaves up, then turns that estimate into a page-size limit. During the walk,
 * path holds the slash-joined segments from the root down, and lengths stacks how many characters
 * each node added. This lets a node's path be matched against multipliers and trimmed again on
 * return. estimate resets both before each walk, so computeLimit goes through it rather than
 * calling estimateNode directly.
 */
package VelviMex;

import java.util.Hashtable;

public class QueryComplexityCalculator {
  private final GraphQLQueryBuilder query;
  /**
   * Keys are path strings such as "a/b". Values must be Strings holding integers, because they are
   * cast and parsed.
   */
  private final Hashtable multipliers;
  private StringBuilder path;
  private PathLengthStack lengths;

  public QueryComplexityCalculator(GraphQLQueryBuilder query, Hashtable multipliers) {
    this.query = query;
    this.multipliers = multipliers;
  }

  public ComplexityCost estimate() {
    path = new StringBuilder();
    lengths = new PathLengthStack();

    return estimateNode(query.getQueryNode());
  }

  private ComplexityCost estimateNode(GraphQLNode node) {
    ComplexityCost base = new ComplexityCost(0, 0);

    pushPathSegment(node);
    String pathStr = path.toString();
    ComplexityCost subtotal = new ComplexityCost(0, 0);
    ComplexityCost maxCostFragment = null;

    for (GraphQLNode child : node.getChildren()) {
      // Inline fragments are alternatives, so only the costliest one, compared by evaluate(0.0),
      // is added; the costs of all other children are summed.
      if (child.getName().startsWith("... on ")) {
        ComplexityCost fragment = estimateNode(child);
        if (maxCostFragment == null) {
          maxCostFragment = fragment;
        } else if (fragment.evaluate(0.0) > maxCostFragment.evaluate(0.0)) {
          maxCostFragment = fragment;
        }
      } else {
        ComplexityCost current = estimateNode(child);
        subtotal = subtotal.add(current);
      }
    }

    if (maxCostFragment != null) {
      subtotal = subtotal.add(maxCostFragment);
    }

    ComplexityCost estimate;
    // A node with an edges child that holds a node child gets a degree of at least 1 plus an extra
    // (2, 0) cost.
    if (hasEdgesWithNode(node)) {
      if (subtotal.getDegree() < 1) {
        subtotal = new ComplexityCost(1, 1).add(subtotal);
      }
      ComplexityCost nodeBase = new ComplexityCost(2, 0);
      estimate = base.add(subtotal).add(nodeBase);
    } else {
      estimate = base.add(subtotal);
    }

    // Only nodes that added a path segment can be multiplied; root and fragment nodes push 0 and
    // skip the lookup.
    if (lengths.peek() != 0) {
      if (multipliers.containsKey(pathStr)) {
        ComplexityCost multiplier = new ComplexityCost(Integer.parseInt((String) multipliers.get(pathStr)), 0);
        estimate = estimate.multiply(multiplier);
      }
    }

    popPathSegment();
    return estimate;
  }

  private void pushPathSegment(GraphQLNode node) {
    String segment = isFragmentedField(node) ? node.getAlias() : node.getName();
    // Pushing 0 means popping these nodes leaves path unchanged.
    if (node == query.getQueryNode() || StringUtils.startsWith(node.getName(), "... on ", false) || node.getKind() == GraphQLNode.NodeKind.FRAGMENT) {
      lengths.push(0);
    } else {
      if (path.length() == 0) {
        path.append(segment);
        lengths.push(segment.length());
      } else {
        path.append("/").append(segment);
        lengths.push(segment.length() + 1);
      }
    }
  }

  private void popPathSegment() {
    int currentLength = path.length();
    int length = lengths.pop();
    path.setLength(currentLength - length);
  }

  private boolean hasEdgesWithNode(GraphQLNode node) {
    boolean hasNodeInEdges = false;
    GraphQLNode edgesNode = null;

    for (GraphQLNode child : node.getChildren()) {
      if (child.getName().equals("edges")) {
        edgesNode = child;
        break;
      }
    }

    if (edgesNode != null) {
      for (GraphQLNode child : edgesNode.getChildren()) {
        if (child.getName().equals("node")) {
          hasNodeInEdges = true;
          break;
        }
      }
    }

    return hasNodeInEdges;
  }

  /**
   * For a field with an alias whose first child is a FRAGMENT, the alias rather than the name
   * becomes its path segment.
   */
  private boolean isFragmentedField(GraphQLNode node) {
    return node.getKind() == GraphQLNode.NodeKind.FIELD &&
        !StringUtils.isNullOrEmpty(node.getAlias()) &&
        node.getChildren() != null &&
        node.getChildren().size() > 0 &&
        ((GraphQLNode) node.getChildren().get(0)).getKind() == GraphQLNode.NodeKind.FRAGMENT;
  }

  public int computeLimit(int first, int defaultValue) {
    // Clamps first to the range 1 to 1000; for example, 5000 becomes 1000 and 0 becomes 1.
    first = Math.max(Math.min(1000, first), 1);

    ComplexityCost cost = estimate();
    ComplexityCost parentCost = cost.multiply(new ComplexityCost(first, 0));
    int complexity = parentCost.findRoot(100.0);

    if (parentCost.getDegree() < 1) {
      return defaultValue;
    }

    // With complexity 3, exp(2) ≈ 7.39 floors to 7, which is returned when defaultValue exceeds 7
    // and replaced by defaultValue otherwise. With complexity -1, exp(0) = 1 drops just below 1,
    // floors to 0 and is raised to 1.
    double logCost = Math.exp((complexity + 1) / 2.0);
    double newCost = Math.floor(previousDouble(logCost));
    return newCost >= defaultValue ? defaultValue : (int) Math.max(newCost, 1);
  }

  /**
   * Non-positive values come back unchanged; positive ones step down to the next smaller double.
   */
  public double previousDouble(double cost) {
    if (cost <= 0) {
      return cost;
    }
    return Math.nextDown(cost);
  }
}
