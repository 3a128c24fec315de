/*
 * Translates a filter expression tree into search query text, binds argument-type columns as
 * values, and records each condition it cannot express in the inherited unhandled list.
 * splitCondition starts at the root, buildExpression walks AND, OR and NOT nodes, and
 * buildComparison turns each leaf into text through buildFieldFilter or buildInClause. Those two
 * can re-enter buildExpression with generated sub-trees. A static rule table keyed by table,
 * column and operator rewrites date comparisons: equality and inequality expand into ranges, and
 * other operators are replaced and their dates shifted. Table names then add fixed discount
 * clauses before the query is emitted as a lookup named query.
 */
package VelviMex;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class SearchQueryBuilder extends BulkQueryFilter {
   /**
    * Filled once by the static block and read by buildFieldFilter through SortOrderKey.buildKey,
    * which must give the same text as the registered rule's toString for a lookup to hit.
    */
   private static final Hashtable<String, SortOrderKey> operatorRules = new Hashtable<>();
   /**
    * Maps a resolved column to the column whose search field is used instead. It is filled by
    * registerAlias and read in buildComparison, while conditionMap still records the original
    * column.
    */
   private final HashMap<ColumnDefinition2, ColumnDefinition2> aliasMap = new HashMap<>();

   public SearchQueryBuilder(ChainContext chain, SelectFields fields, FieldCollector collector, boolean flag) throws ProtocolException {
      super(chain, fields, collector, flag);
   }

   @Override
   public void splitCondition(Expression condition, boolean negated) throws ProtocolException {
      String filter = null;
      if (condition != null) {
         // The root is built in AND context with tracking on, so top-level leaves may bind values
         // and are recorded in conditionMap. A null condition leaves filter null, and only the
         // discount clauses can then form a query.
         filter = this.buildExpression(condition, negated, true, true);
      }

      String query = this.applyDiscountFilter(this.options.getName(), filter);
      // Nothing is emitted when neither the condition nor the table name yields any text; the
      // depth option defaults to the empty string.
      if (!StringUtils.isEmpty(query)) {
         this.emitLookup((ColumnDefinition2)null, "query", "String", query, null, "", StringUtils.defaultString(this.options.getOption("other:depth"), ""), JsonFormat.DEFAULT);
      }

   }

   /**
    * Returns the query text for one subtree, or an empty string when it cannot be expressed.
    * andContext stays true only while every enclosing effective operator is an AND, and track
    * controls whether leaves are recorded in conditionMap.
    */
   private String buildExpression(Expression expression, boolean negated, boolean andContext, boolean track) throws ProtocolException {
      StringBuilder builder = new StringBuilder();
      if (expression instanceof AndFilter) {
         AndFilter filter = (AndFilter)expression;
         builder.append("(");
         // Under a negation each side is negated, so AND and OR change places.
         FilterOperator operator = negated ? (filter.getOperator() == FilterOperator.And ? FilterOperator.Or : FilterOperator.And) : filter.getOperator();
         // Children keep AND context only under an effective AND, so every leaf below an OR,
         // including an AND that negation turned into an OR, loses it.
         String left = this.buildExpression(filter.getLeft(), negated, operator == FilterOperator.And && andContext, track);
         String right = this.buildExpression(filter.getRight(), negated, operator == FilterOperator.And && andContext, track);
         if (operator == FilterOperator.And) {
            // This early return skips the closing parenthesis, so nothing is emitted. A single
            // empty side is dropped, which only widens the match: with left text f:1 and an empty
            // right, the result is (f:1).
            if (StringUtils.isEmpty(left) && StringUtils.isEmpty(right)) {
               return "";
            }

            if (StringUtils.isEmpty(left)) {
               builder.append(right);
            } else if (StringUtils.isEmpty(right)) {
               builder.append(left);
            } else {
               builder.append(left).append(" AND ").append(right);
            }
         } else {
            // Any operator other than AND or OR yields no text for the whole group.
            if (operator != FilterOperator.Or) {
               return "";
            }

            // an OR can only be sent when both sides translate
            if (StringUtils.isEmpty(left) || StringUtils.isEmpty(right)) {
               return "";
            }

            builder.append(left).append(" OR ").append(right);
         }

         builder.append(")");
      } else if (expression instanceof NotPredicate) {
         // NOT has no text of its own: the inner subtree is built with the flag flipped, so NOT
         // NOT x is built like x.
         String inner = this.buildExpression(((NotPredicate)expression).getInner(), !negated, andContext, track);
         if (!StringUtils.isEmpty(inner)) {
            builder.append(inner);
         }
      } else if (expression instanceof Criterion) {
         // A null result, meaning the leaf was skipped, bound or left unhandled, contributes
         // nothing.
         String comparison = this.buildComparison((Criterion)expression, negated, andContext, track);
         if (comparison != null) {
            builder.append(comparison);
         }
      } else {
         // Node kinds other than AND, NOT and comparisons are recorded as unhandled and contribute
         // an empty string.
         this.unhandled.add(expression);
      }

      return builder.toString();
   }

   /**
    * Parses the value, applies the rule's shift and reformats it with the pattern below, which is
    * the form written into the query.
    */
   private static String shiftDate(String value, int shift) throws ProtocolException {
      DateValue date = DateValue.parse(value, false, true);
      date.shift(shift);
      return date.format("yyyy-MM-dd'T'HH:mm:ssZ");
   }

   /**
    * Returns query text for one leaf, or null when the leaf is skipped, bound as a value or not
    * expressible. Every null path except skipping and binding adds the comparison to unhandled.
    */
   private String buildComparison(Criterion comparison, boolean negated, boolean andContext, boolean track) throws ProtocolException {
      Operator operator = comparison.getOperator();
      ValueSet leftValues = new ValueSet();
      ValueSet rightValues = new ValueSet();
      if (this.isSkippable(comparison)) {
         return null;
      } else {
         // extractArgument fills leftValues and rightValues. When it fails, the leaf is registered
         // as a variable and left unhandled.
         if (!ConnectionUtil.extractArgument(comparison, leftValues, rightValues, this.context, operator, null)) {
            super.registerVariable(comparison);
            this.unhandled.add(comparison);
            return null;
         } else {
            ColumnDefinition2 column = this.context.resolve(comparison.getKey());
            // A registered alias replaces the column for search-field, rule and formatting
            // lookups, but conditionMap still gets the resolved column.
            ColumnDefinition2 target = this.aliasMap.get(column);
            if (target == null) {
               target = column;
            }

            // An empty result from matchFilter counts as no search field for this column and
            // operator.
            String searchField = matchFilter(target, operator);
            boolean hasSearchField = !StringUtils.isEmpty(searchField);
            boolean isArgument = !StringUtils.isEmpty(target.getOption("other:argumentType"));
            // Argument-type columns are sent as bound values, not query text; outside an AND or
            // under a negation they stay unhandled.
            if (isArgument) {
               if (andContext && !negated) {
                  // Binding also needs a search field. An argument column without one is
                  // registered as a variable and then falls through to the unhandled list.
                  if (hasSearchField) {
                     super.bindValue(comparison, leftValues, rightValues, operator);
                     return null;
                  }

                  super.registerVariable(comparison);
               }
            } else {
               String result = null;
               // The field filter is tried only for operators with a search form (=, <>, <, <=, >,
               // >=). IN and NOT IN go straight to buildInClause, which is also the fallback when
               // buildFieldFilter returns null.
               if (hasSearchField && toSearchOperator(operator) != null) {
                  result = this.buildFieldFilter(comparison, target, searchField, negated, operator, rightValues);
               }

               if (result == null) {
                  result = this.buildInClause(target, comparison, negated);
               }

               if (result != null) {
                  // Sub-conditions generated by range and IN expansion pass track false, so only
                  // the original comparison is recorded, mapped to its unaliased column.
                  if (track) {
                     this.conditionMap.put(comparison, column);
                  }

                  return result;
               }

               super.registerVariable(comparison);
            }

            this.unhandled.add(comparison);
            return null;
         }
      }
   }

   /**
    * Builds field-operator-value text for one comparison, applying the table's rewrite rule,
    * special value mappings and the '-' prefix. In its own code it returns null only for the
    * empty-address case.
    */
   private String buildFieldFilter(ArgumentKey comparison, ColumnDefinition2 column, String searchField, boolean negated, Operator operator, ValueSet values) throws ProtocolException {
      int shift = 0;
      String table = column.getTable();
      String columnName = column.getColumn();
      String key = SortOrderKey.buildKey(table, columnName, operator);
      SortOrderKey rule = operatorRules.get(key);
      if (rule != null) {
         // An EQUAL or NOT_EQUAL rule only triggers range expansion; its replacement operator is
         // not read. The generated bounds use <, <=, > or >=, so they never re-enter these two
         // branches.
         if (operator == Operator.EQUAL) {
            return this.buildEqualityRange(comparison, negated);
         }

         if (operator == Operator.NOT_EQUAL) {
            return this.buildNotEqualRange(comparison, negated);
         }

         // Other rules swap the operator and take the date shift from the rule's order. For
         // example, Blogs CreatedAt > v is sent as >= with v shifted by that order.
         operator = rule.getRightOperator();
         shift = rule.getOrder();
      }

      // The listed column and operator pairs add one INEXACT_FILTER entry to unhandled, while the
      // text is still produced.
      if (this.requiresSpecialHandling(table, columnName, operator)) {
         this.unhandled.add(Warnings.INEXACT_FILTER);
      }

      // shift stays 0 unless a rule applied, and only timestamp columns use it.
      String formatted = this.formatValues(values, column, shift);
      // Articles published_status is sent as a word. EQUAL with a value parsed as true, or
      // NOT_EQUAL with one parsed as false, gives published, and every other case gives
      // unpublished. The operator becomes EQUAL, so NOT_EQUAL adds no '-'. For example, <> false
      // yields published_status:published.
      if (StringUtils.equalsSafe(table, "Articles") && !BulkApiUtils.isLocalizationCountry(table) && StringUtils.equalsSafe("published_status", searchField)) {
         boolean published = StringUtils.toBoolean(formatted, false);
         if ((operator != Operator.EQUAL || !published) && (operator != Operator.NOT_EQUAL || published)) {
            formatted = "unpublished";
         } else {
            formatted = "published";
         }

         operator = Operator.EQUAL;
      } else if (StringUtils.equalsSafe("Locations", table) && StringUtils.contains(new String[]{"AddressAddress1", "AddressAddress2", "AddressCity", "AddressZip"}, columnName) && operator == Operator.EQUAL && "''".equals(formatted)) {
         return null;
      }

      boolean isNullCheck = operator == Operator.IS || operator == Operator.IS_NOT;
      StringBuilder builder = new StringBuilder();
      // A negated context and a <> or IS NOT operator each add the "-" prefix; two of them
      // together cancel out.
      if (negated != (operator == Operator.NOT_EQUAL || operator == Operator.IS_NOT)) {
         builder.append("-");
      }

      // EQUAL and NOT_EQUAL share ':', so <> relies on the prefix alone: x <> 5 gives -field:5,
      // and NOT (x <> 5) gives field:5.
      builder.append(searchField).append(toSearchOperator(operator));
      // IS and IS NOT carry no value text after the operator.
      if (!isNullCheck) {
         builder.append(formatted);
      }

      return builder.toString();
   }

   // x = v becomes x >= v AND x <= v
   private String buildEqualityRange(ArgumentKey comparison, boolean negated) throws ProtocolException {
      ArgumentKey lower = new Criterion(comparison.getField(), Operator.BIGGER_EQUAL, comparison.getValue());
      ArgumentKey upper = new Criterion(comparison.getField(), Operator.SMALLER_EQUAL, comparison.getValue());
      // The range is built with tracking off and AND context forced on. Under negation,
      // buildExpression's operator swap turns it into (-field:>=v OR -field:<=v).
      return this.buildExpression(new AndFilter(lower, FilterOperator.And, upper), negated, true, false);
   }

   // x <> v becomes x < v OR x > v
   private String buildNotEqualRange(ArgumentKey comparison, boolean negated) throws ProtocolException {
      ArgumentKey lower = new Criterion(comparison.getField(), Operator.SMALLER, comparison.getValue());
      ArgumentKey upper = new Criterion(comparison.getField(), Operator.BIGGER, comparison.getValue());
      // Negated, this becomes (-field:<v AND -field:>v) through the same swap.
      return this.buildExpression(new AndFilter(lower, FilterOperator.Or, upper), negated, true, false);
   }

   /**
    * Expands IN into an OR of equalities and NOT IN into an AND of inequalities, then builds that
    * tree. Returns null for a non-list value, any other operator, or a column with no search field
    * for the item operator.
    */
   private String buildInClause(ColumnDefinition2 column, ArgumentKey comparison, boolean negated) throws ProtocolException {
      Expression value = comparison.getValue();
      if (!(value instanceof ListValue)) {
         return null;
      } else {
         Operator operator = comparison.getOperator();
         Operator itemOperator;
         FilterOperator joinOperator;
         if (operator == Operator.IN) {
            itemOperator = Operator.EQUAL;
            joinOperator = FilterOperator.Or;
         } else {
            if (operator != Operator.NOT_IN) {
               return null;
            }

            itemOperator = Operator.NOT_EQUAL;
            joinOperator = FilterOperator.And;
         }

         String searchField = matchFilter(column, itemOperator);
         if (StringUtils.isEmpty(searchField)) {
            return null;
         } else {
            Expression[] items = ((ListValue)value).getItems();
            Condition combined = null;

            // Items are chained left-nested, so x IN (1,2,3) becomes ((x=1 OR x=2) OR x=3). Each
            // item passes through buildComparison again, and one item without text empties a whole
            // IN, while NOT IN just drops it.
            for (Expression item : items) {
               ArgumentKey itemComparison = new Criterion(comparison.getField(), itemOperator, item);
               if (combined == null) {
                  combined = itemComparison;
               } else {
                  combined = new AndFilter(combined, joinOperator, itemComparison);
               }
            }

            // An empty list leaves combined null, which buildExpression adds to unhandled before
            // returning an empty string.
            return this.buildExpression(combined, negated, true, false);
         }
      }
   }

   /**
    * Decides whether values are quoted: type codes 91 and 93 always, type 12 except for the Orders
    * Number column, and every other type never.
    */
   private static boolean isIdDepthFilter(ColumnDefinition2 column) {
      int type = column.getType();
      if (type != 93 && type != 91) {
         if (type == 12) {
            if (StringUtils.equalsSafe(column.getTable(), "Orders")) {
               return !StringUtils.equalsSafe(column.getColumn(), "Number");
            }

            return true;
         } else {
            return false;
         }
      } else {
         return true;
      }
   }

   // turns "gid://shopify/Type/123" into "123"
   private String stripGidPrefix(String value) {
      String normalized = StringUtils.normalize(value);
      if (StringUtils.startsWith(normalized, "gid://shopify/", true)) {
         normalized = normalized.substring("gid://shopify/".length());
         // Everything up to the first slash after the prefix is dropped: in the remainder
         // Product/123 the slash is at 7, start is 8, and the result is 123. With no slash,
         // indexOf gives -1 and start is 0, so the original unnormalized value is returned.
         int start = normalized.indexOf("/") + 1;
         if (start == 0) {
            return value;
         } else {
            normalized = normalized.substring(start);
            return normalized;
         }
      } else {
         return value;
      }
   }

   /**
    * Renders one value or a parenthesised comma list. Each value is quoted when isIdDepthFilter
    * allows, dates are shifted and reformatted, and other values lose the gid prefix. For example,
    * list 1,2 on a quoted column gives ('1','2').
    */
   private String formatValues(ValueSet values, ColumnDefinition2 column, int shift) throws ProtocolException {
      StringBuilder builder = new StringBuilder();
      List list = values.getValues();
      boolean quoted = isIdDepthFilter(column);
      boolean timestamp = isTimestampField(column);
      // A null list means a single value, read through getValue.
      if (list == null) {
         String formatted = timestamp ? shiftDate(values.getValue(), shift) : this.stripGidPrefix(values.getValue());
         builder.append(quoted ? "'" : "").append(formatted).append(quoted ? "'" : "");
      } else {
         builder.append("(");

         for(int index = 0; index < list.size(); ++index) {
            String formatted = timestamp ? shiftDate((String)list.get(index), shift) : this.stripGidPrefix((String)list.get(index));
            if (index != 0) {
               builder.append(",");
            }

            builder.append(quoted ? "'" : "").append(formatted).append(quoted ? "'" : "");
         }

         builder.append(")");
      }

      return builder.toString();
   }

   private static boolean isTimestampField(ColumnDefinition2 column) {
      return column.getType() == 91 || column.getType() == 93;
   }

   /**
    * Returns null for any operator without a search form, including IN, NOT IN, IS and IS NOT.
    */
   private static String toSearchOperator(Operator operator) {
      if (operator != Operator.EQUAL && operator != Operator.NOT_EQUAL) {
         if (operator == Operator.SMALLER_EQUAL) {
            return ":<=";
         } else if (operator == Operator.SMALLER) {
            return ":<";
         } else if (operator == Operator.BIGGER_EQUAL) {
            return ":>=";
         } else {
            return operator == Operator.BIGGER ? ":>" : null;
         }
      } else {
         return ":";
      }
   }

   /**
    * Adds method and type clauses for table names starting with Discounts, and the first matching
    * word in each chain wins. For example, DiscountsAutomaticBasic with no filter gives
    * (method:automatic AND (type:fixed_amount OR type:percentage)).
    */
   private String applyDiscountFilter(String tableName, String query) {
      if (StringUtils.startsWith(tableName, "Discounts")) {
         if (StringUtils.containsIgnoreCase(tableName, "Automatic", true)) {
            query = this.andWith(query, "method:automatic");
         } else if (StringUtils.containsIgnoreCase(tableName, "Code", true)) {
            query = this.andWith(query, "method:code");
         }

         if (StringUtils.containsIgnoreCase(tableName, "App", true)) {
            query = this.andWith(query, "type:app");
         } else if (StringUtils.containsIgnoreCase(tableName, "Basic", true)) {
            query = this.andWith(query, "(type:fixed_amount OR type:percentage)");
         } else if (StringUtils.containsIgnoreCase(tableName, "Bxgy", true)) {
            query = this.andWith(query, "type:bxgy");
         } else if (StringUtils.containsIgnoreCase(tableName, "FreeShipping", true)) {
            query = this.andWith(query, "type:free_shipping");
         }
      }

      return query;
   }

   private String andWith(String query, String clause) {
      // An empty or null query is replaced by the clause alone; otherwise both are wrapped in
      // parentheses, so repeated calls nest.
      return StringUtils.isEmpty(query) ? clause : "(" + query + " AND " + clause + ")";
   }

   /**
    * Flags Products TotalInventory with < or <=, Customers FirstName or LastName with =, Segments
    * Name with =, SellingPlanGroups Name with any operator, and StartsAt or EndsAt on discount app
    * type tables. Other Products columns return false without checking the later tables.
    */
   private boolean requiresSpecialHandling(String table, String column, Operator operator) {
      if (StringUtils.equalsSafe(table, "Products")) {
         if (StringUtils.equalsSafe(column, "TotalInventory")) {
            return operator == Operator.SMALLER || operator == Operator.SMALLER_EQUAL;
         }
      } else {
         if (StringUtils.equalsSafe(table, "Customers")) {
            return operator == Operator.EQUAL && StringUtils.contains(new String[]{"FirstName", "LastName"}, column);
         }

         if (StringUtils.equalsSafe(table, "Segments")) {
            return operator == Operator.EQUAL && StringUtils.equalsSafe("Name", column);
         }

         if (StringUtils.equalsSafe(table, "SellingPlanGroups")) {
            return StringUtils.equalsSafe("Name", column);
         }

         if (StringUtils.contains(ShopifyTableGenerator.discountAppTypes, table)) {
            return StringUtils.contains(new String[]{"StartsAt", "EndsAt"}, column);
         }
      }

      return false;
   }

   /**
    * Takes effect only for conditions built after the call; a later call for the same column
    * replaces the earlier alias.
    */
   protected void registerAlias(ColumnDefinition2 column, ColumnDefinition2 alias) {
      this.aliasMap.put(column, alias);
   }

   /**
    * A repeated table, column and operator triple overwrites the earlier rule.
    */
   private static void registerRule(String table, String column, Operator operator, Operator replacement) {
      SortOrderKey rule = new SortOrderKey(table, column, operator, replacement);
      operatorRules.put(rule.toString(), rule);
   }

   static {
      // Strict bounds mostly become inclusive ones, while for Companies, CompanyLocations and
      // Disputes <= becomes <. The EQUAL and NOT_EQUAL entries trigger range expansion.
      registerRule("Blogs", "CreatedAt", Operator.BIGGER, Operator.BIGGER_EQUAL);
      registerRule("Blogs", "CreatedAt", Operator.EQUAL, Operator.NONE);
      registerRule("Blogs", "CreatedAt", Operator.NOT_EQUAL, Operator.NONE);
      registerRule("Blogs", "CreatedAt", Operator.SMALLER, Operator.SMALLER_EQUAL);
      registerRule("Blogs", "UpdatedAt", Operator.BIGGER, Operator.BIGGER_EQUAL);
      registerRule("Blogs", "UpdatedAt", Operator.EQUAL, Operator.NONE);
      registerRule("Blogs", "UpdatedAt", Operator.NOT_EQUAL, Operator.NONE);
      registerRule("Blogs", "UpdatedAt", Operator.SMALLER, Operator.SMALLER_EQUAL);
      registerRule("Companies", "CreatedAt", Operator.BIGGER, Operator.BIGGER_EQUAL);
      registerRule("Companies", "CreatedAt", Operator.EQUAL, Operator.NONE);
      registerRule("Companies", "CreatedAt", Operator.SMALLER_EQUAL, Operator.SMALLER);
      registerRule("Companies", "CustomerSince", Operator.BIGGER, Operator.BIGGER_EQUAL);
      registerRule("Companies", "CustomerSince", Operator.EQUAL, Operator.NONE);
      registerRule("Companies", "CustomerSince", Operator.SMALLER_EQUAL, Operator.SMALLER);
      registerRule("Companies", "UpdatedAt", Operator.BIGGER, Operator.BIGGER_EQUAL);
      registerRule("Companies", "UpdatedAt", Operator.EQUAL, Operator.NONE);
      registerRule("Companies", "UpdatedAt", Operator.SMALLER_EQUAL, Operator.SMALLER);
      registerRule("CompanyLocations", "CreatedAt", Operator.BIGGER, Operator.BIGGER_EQUAL);
      registerRule("CompanyLocations", "CreatedAt", Operator.NOT_EQUAL, Operator.NONE);
      registerRule("CompanyLocations", "CreatedAt", Operator.SMALLER_EQUAL, Operator.SMALLER);
      registerRule("CompanyLocations", "UpdatedAt", Operator.BIGGER, Operator.BIGGER_EQUAL);
      registerRule("CompanyLocations", "UpdatedAt", Operator.NOT_EQUAL, Operator.NONE);
      registerRule("CompanyLocations", "UpdatedAt", Operator.SMALLER_EQUAL, Operator.SMALLER);
      registerRule("Customers", "CreatedAt", Operator.NOT_EQUAL, Operator.NONE);
      registerRule("Customers", "UpdatedAt", Operator.BIGGER, Operator.BIGGER_EQUAL);
      registerRule("Customers", "UpdatedAt", Operator.EQUAL, Operator.NONE);
      registerRule("Customers", "UpdatedAt", Operator.NOT_EQUAL, Operator.NONE);
      registerRule("Customers", "UpdatedAt", Operator.SMALLER, Operator.SMALLER_EQUAL);
      registerRule("Disputes", "InitiatedAt", Operator.BIGGER, Operator.BIGGER_EQUAL);
      registerRule("Disputes", "InitiatedAt", Operator.EQUAL, Operator.NONE);
      registerRule("Disputes", "InitiatedAt", Operator.SMALLER_EQUAL, Operator.SMALLER);
      registerRule("DraftOrders", "CreatedAt", Operator.EQUAL, Operator.NONE);
      registerRule("DraftOrders", "CreatedAt", Operator.NOT_EQUAL, Operator.NONE);
      registerRule("DraftOrders", "UpdatedAt", Operator.EQUAL, Operator.NONE);
      registerRule("DraftOrders", "UpdatedAt", Operator.NOT_EQUAL, Operator.NONE);
      registerRule("Files", "CreatedAt", Operator.BIGGER, Operator.BIGGER_EQUAL);
      registerRule("Files", "CreatedAt", Operator.EQUAL, Operator.NONE);
      registerRule("Files", "CreatedAt", Operator.SMALLER, Operator.SMALLER_EQUAL);
      registerRule("Files", "UpdatedAt", Operator.BIGGER, Operator.BIGGER_EQUAL);
      registerRule("Files", "UpdatedAt", Operator.EQUAL, Operator.NONE);
      registerRule("Files", "UpdatedAt", Operator.SMALLER, Operator.SMALLER_EQUAL);
      registerRule("FulfillmentOrders", "UpdatedAt", Operator.BIGGER, Operator.BIGGER_EQUAL);
      registerRule("FulfillmentOrders", "UpdatedAt", Operator.EQUAL, Operator.NONE);
      registerRule("FulfillmentOrders", "UpdatedAt", Operator.SMALLER, Operator.SMALLER_EQUAL);
      registerRule("GiftCards", "CreatedAt", Operator.NOT_EQUAL, Operator.NONE);
      registerRule("InventoryItemInventoryLevelScheduledChanges", "ExpectedAt", Operator.NOT_EQUAL, Operator.NONE);
      registerRule("InventoryItems", "CreatedAt", Operator.BIGGER, Operator.BIGGER_EQUAL);
      registerRule("InventoryItems", "CreatedAt", Operator.EQUAL, Operator.NONE);
      registerRule("InventoryItems", "CreatedAt", Operator.NOT_EQUAL, Operator.NONE);
      registerRule("InventoryItems", "CreatedAt", Operator.SMALLER, Operator.SMALLER_EQUAL);
      registerRule("InventoryItems", "UpdatedAt", Operator.BIGGER, Operator.BIGGER_EQUAL);
      registerRule("InventoryItems", "UpdatedAt", Operator.EQUAL, Operator.NONE);
      registerRule("InventoryItems", "UpdatedAt", Operator.NOT_EQUAL, Operator.NONE);
      registerRule("InventoryItems", "UpdatedAt", Operator.SMALLER, Operator.SMALLER_EQUAL);
      registerRule("Locations", "CreatedAt", Operator.BIGGER, Operator.BIGGER_EQUAL);
      registerRule("Locations", "CreatedAt", Operator.NOT_EQUAL, Operator.NONE);
      registerRule("Locations", "CreatedAt", Operator.SMALLER, Operator.SMALLER_EQUAL);
      registerRule("Orders", "CreatedAt", Operator.BIGGER, Operator.BIGGER_EQUAL);
      registerRule("Orders", "CreatedAt", Operator.EQUAL, Operator.NONE);
      registerRule("Orders", "CreatedAt", Operator.NOT_EQUAL, Operator.NONE);
      registerRule("Orders", "CreatedAt", Operator.SMALLER, Operator.SMALLER_EQUAL);
      registerRule("Orders", "ProcessedAt", Operator.BIGGER, Operator.BIGGER_EQUAL);
      registerRule("Orders", "ProcessedAt", Operator.EQUAL, Operator.NONE);
      registerRule("Orders", "ProcessedAt", Operator.NOT_EQUAL, Operator.NONE);
      registerRule("Orders", "ProcessedAt", Operator.SMALLER, Operator.SMALLER_EQUAL);
      registerRule("Orders", "UpdatedAt", Operator.BIGGER, Operator.BIGGER_EQUAL);
      registerRule("Orders", "UpdatedAt", Operator.EQUAL, Operator.NONE);
      registerRule("Orders", "UpdatedAt", Operator.NOT_EQUAL, Operator.NONE);
      registerRule("Orders", "UpdatedAt", Operator.SMALLER, Operator.SMALLER_EQUAL);
      registerRule("Products", "PublishedAt", Operator.EQUAL, Operator.NONE);
      registerRule("Products", "PublishedAt", Operator.NOT_EQUAL, Operator.NONE);
      registerRule("Products", "PublishedAt", Operator.BIGGER, Operator.BIGGER_EQUAL);
      registerRule("Products", "PublishedAt", Operator.SMALLER, Operator.SMALLER_EQUAL);
      registerRule("SellingPlanGroups", "CreatedAt", Operator.BIGGER, Operator.BIGGER_EQUAL);
      registerRule("SellingPlanGroups", "CreatedAt", Operator.EQUAL, Operator.NONE);
      registerRule("SellingPlanGroups", "CreatedAt", Operator.SMALLER, Operator.SMALLER_EQUAL);
      registerRule("ShopifyPaymentsAccountDisputes", "InitiatedAt", Operator.NOT_EQUAL, Operator.NONE);
      registerRule("ShopifyPaymentsAccountPayouts", "IssuedAt", Operator.NOT_EQUAL, Operator.NONE);
      registerRule("TenderTransactions", "ProcessedAt", Operator.EQUAL, Operator.NONE);
      registerRule("TenderTransactions", "ProcessedAt", Operator.NOT_EQUAL, Operator.NONE);
      String[] eventTables = new String[]{"Events", "ArticleEvents", "BlogEvents", "ArticleCommentEvents", "PageEvents", "ProductEvents", "ProductVariantEvents", "CustomerEvents", "DiscountEvents", "DraftOrderEvents", "OrderEvents"};

      // Every event table gets the same four CreatedAt rules.
      for (String table : eventTables) {
         registerRule(table, "CreatedAt", Operator.EQUAL, Operator.NONE);
         registerRule(table, "CreatedAt", Operator.NOT_EQUAL, Operator.NONE);
         registerRule(table, "CreatedAt", Operator.BIGGER, Operator.BIGGER_EQUAL);
         registerRule(table, "CreatedAt", Operator.SMALLER, Operator.SMALLER_EQUAL);
      }

      // Each discount app type table gets four rules on each of four date columns, sixteen per
      // table. requiresSpecialHandling checks the same table list.
      for (String table : ShopifyTableGenerator.discountAppTypes) {
         String[] dateColumns = new String[]{"StartsAt", "EndsAt", "CreatedAt", "UpdatedAt"};

         for (String column : dateColumns) {
            registerRule(table, column, Operator.BIGGER, Operator.BIGGER_EQUAL);
            registerRule(table, column, Operator.EQUAL, Operator.NONE);
            registerRule(table, column, Operator.NOT_EQUAL, Operator.NONE);
            registerRule(table, column, Operator.SMALLER, Operator.SMALLER_EQUAL);
         }
      }

   }
}
