/*
 * A tree visitor that rebuilds each query node according to its node type. When built with prune
 * set, it skips and prunes nested joins whose names are not parser keywords. Pivots and unmerged
 * roots are never visited.
 */
package VelviMex;

public final class JoinPruner implements TreeVisitor {
   private boolean pruneNested = false;

   public JoinPruner(boolean prune) {
      pruneNested = prune;
   }

   @Override
   public QuerySpec transform(QuerySpec spec, QueryNodeType type) {
      if (QueryNodeType.SimpleTable == type) {
         // SimpleTable and JoinPart are rebuilt the same way. TVF also carries the function
         // arguments, and any unlisted type keeps only its columns and name.
         return QuerySpec.create(spec.getTable(), spec.getAlias(), spec.getColumns())
               .withName(spec.getName()).build();
      } else if (QueryNodeType.NestedJoin == type) {
         // Nested joins and subqueries take the node name as their alias.
         return QuerySpec.createRaw(spec.getJoins()).withAlias(spec.getName()).build();
      } else if (QueryNodeType.NestedQuery == type) {
         return QuerySpec.createQuery(spec.getSubQuery()).withAlias(spec.getName()).build();
      } else if (QueryNodeType.JoinPart == type) {
         return QuerySpec.create(spec.getTable(), spec.getAlias(), spec.getColumns())
               .withName(spec.getName()).build();
      } else if (QueryNodeType.TVF == type) {
         return QuerySpec.create(spec.getTable(), spec.getAlias(), spec.getColumns()).withFunctionArgs(spec.getFunctionArgs())
               .withName(spec.getName()).build();
      } else {
         return QuerySpec.createRaw(spec.getColumns()).withName(spec.getName()).build();
      }
   }

   // pivots, prunable nested joins and unmerged roots are not visited
   @Override
   public boolean shouldVisit(QuerySpec spec, QueryNodeType type) {
      // This is the same test as shouldPrune, so a pruned node is also never visited.
      if (QueryNodeType.NestedJoin == type && pruneNested && isValidName(spec.getName())) {
         return false;
      }

      if (type == QueryNodeType.Pivot) {
         return false;
      }

      if (spec.isRoot() && !spec.isMerged()) {
         return false;
      }
      return true;
   }

   // when enabled, prune nested join nodes with valid names
   @Override
   public boolean shouldPrune(QuerySpec spec, QueryNodeType type) {
      if (QueryNodeType.NestedJoin == type && pruneNested && isValidName(spec.getName())) {
         return true;
      }
      return false;
   }

   private static boolean isValidName(String name) {
      // A name counts as valid when the parser does not treat it as a keyword.
      return !UseParser.isKeyword(name);
   }
}
