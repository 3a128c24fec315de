/*
 * Holds a shop's objects in memory as maps keyed by global id and answers GraphQL requests over
 * them: one default fetcher sends root fields to lookups or connections, mutation fields to
 * Mutations, and other fields to computed values, stored values or links resolved through the id
 * map. Connections filter with Search, sort by a key with the numeric id as a tie-breaker, and
 * page with Base64 cursors. Bulk queries and mutations run at once and store a JSONL result, and a
 * background thread can report the operation completed later. Each execution holds the instance's
 * lock, as does that thread when it completes an operation.
 */
package shopifyadmin;

import graphql.ExecutionInput;
import graphql.ExecutionResult;
import graphql.GraphQL;
import graphql.GraphQLContext;
import graphql.GraphqlErrorBuilder;
import graphql.analysis.QueryTraverser;
import graphql.analysis.QueryVisitorFieldEnvironment;
import graphql.execution.CoercedVariables;
import graphql.execution.DataFetcherResult;
import graphql.language.BooleanValue;
import graphql.language.Document;
import graphql.language.Field;
import graphql.language.FloatValue;
import graphql.language.FragmentDefinition;
import graphql.language.FragmentSpread;
import graphql.language.InlineFragment;
import graphql.language.IntValue;
import graphql.language.OperationDefinition;
import graphql.language.Selection;
import graphql.language.SelectionSet;
import graphql.language.StringValue;
import graphql.language.Value;
import graphql.parser.Parser;
import graphql.schema.Coercing;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLFieldsContainer;
import graphql.schema.GraphQLNamedType;
import graphql.schema.GraphQLScalarType;
import graphql.schema.GraphQLSchema;
import graphql.schema.GraphQLType;
import graphql.schema.GraphQLTypeUtil;
import graphql.schema.idl.FieldWiringEnvironment;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;
import graphql.schema.idl.TypeRuntimeWiring;
import graphql.schema.idl.WiringFactory;
import graphql.validation.ValidationError;
import graphql.validation.Validator;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Stand-in for Shopify's Admin API (test use only): the shop's data in memory and the GraphQL
 * schema (admin.graphqls) executed over it by graphql-java. Every answer is computed from the data;
 * mutations change it. Objects are maps keyed by their global id (gid://shopify/Type/n); a link to
 * another object is its id, and a connection with no stored list holds the objects that link back.
 */
final class Graph
{
    private static final Object NONE = new Object();

    final Map<String, Map<String, Object>> objects = new LinkedHashMap<>();
    final Map<String, Object> app;
    final Map<String, String> uploads = new LinkedHashMap<>();
    final Map<String, String> results = new LinkedHashMap<>();
    private final Map<String, Object> shop;
    private final List<Object> countries;
    private final GraphQLSchema schema;
    private final GraphQL graphql;
    private long nextId = 100001;
    /** How long a bulk operation runs before it completes, in milliseconds (0: done at once). */
    long bulkRunMillis;

    @SuppressWarnings("unchecked")
    Graph(String schemaText, Map<String, Object> seed)
    {
        for (Map.Entry<String, Object> e : seed.entrySet())
            if (e.getValue() instanceof List)
                for (Object o : (List<Object>)e.getValue())
                    if (o instanceof Map && ((Map<?, ?>)o).get("id") != null)
                        register((Map<String, Object>)o);
        shop = (Map<String, Object>)seed.get("shop");
        register(shop);
        app = (Map<String, Object>)seed.get("app");
        countries = (List<Object>)seed.get("countries");
        RuntimeWiring.Builder wiring = RuntimeWiring.newRuntimeWiring()
            .type(TypeRuntimeWiring.newTypeWiring("Node").typeResolver(env -> env.getSchema().getObjectType(typeOf((String)((Map<?, ?>)env.getObject()).get("id")))))
            .type(TypeRuntimeWiring.newTypeWiring("HasMetafields").typeResolver(env -> env.getSchema().getObjectType(typeOf((String)((Map<?, ?>)env.getObject()).get("id")))))
            .wiringFactory(new WiringFactory()
            {
                @Override
                public DataFetcher<?> getDefaultDataFetcher(FieldWiringEnvironment environment)
                {
                    return Graph.this::fetch;
                }
            });
        for (String s : new String[] {"DateTime", "Decimal", "Money", "URL", "HTML", "JSON", "UnsignedInt64"})
            wiring.scalar(GraphQLScalarType.newScalar().name(s).coercing(PASS_THROUGH).build());
        schema = new SchemaGenerator().makeExecutableSchema(new SchemaParser().parse(schemaText), wiring.build());
        graphql = GraphQL.newGraphQL(schema).build();
    }

    /** Custom scalars keep the value as sent and as stored. */
    private static final Coercing<Object, Object> PASS_THROUGH = new Coercing<>()
    {
        @Override
        public Object serialize(Object o, GraphQLContext c, Locale l)
        {
            return o;
        }

        @Override
        public Object parseValue(Object o, GraphQLContext c, Locale l)
        {
            return o;
        }

        @Override
        public Object parseLiteral(Value<?> o, CoercedVariables v, GraphQLContext c, Locale l)
        {
            if (o instanceof StringValue)
                return ((StringValue)o).getValue();
            if (o instanceof IntValue)
                return ((IntValue)o).getValue();
            if (o instanceof FloatValue)
                return ((FloatValue)o).getValue();
            if (o instanceof BooleanValue)
                return ((BooleanValue)o).isValue();
            return null;
        }
    };

    @SuppressWarnings("unchecked")
    private void register(Map<String, Object> o)
    {
        objects.put((String)o.get("id"), o);
        for (Object v : o.values())
            if (v instanceof List)
                for (Object i : (List<Object>)v)
                    if (i instanceof Map && ((Map<?, ?>)i).get("id") instanceof String)
                        register((Map<String, Object>)i);
    }

    static String typeOf(String gid)
    {
        if (gid == null || !gid.startsWith("gid://shopify/") || gid.indexOf('/', 14) < 0)
            return null;
        return gid.substring(14, gid.indexOf('/', 14));
    }

    static Long tail(Object gid)
    {
        if (!(gid instanceof String) || typeOf((String)gid) == null)
            return null;
        String s = ((String)gid).substring(((String)gid).lastIndexOf('/') + 1);
        return s.matches("\\d+") ? Long.valueOf(s) : null;
    }

    String newId(String type)
    {
        return "gid://shopify/" + type + "/" + nextId++;
    }

    static String now()
    {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    List<Map<String, Object>> all(String type)
    {
        return objects.values().stream().filter(o -> type.equals(typeOf((String)o.get("id")))).collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- execution

    Document parse(String query)
    {
        return Parser.parse(query);
    }

    List<ValidationError> validate(Document doc)
    {
        return new Validator().validateDocument(schema, doc, Locale.ENGLISH);
    }

    ExecutionResult execute(String query, String operationName, Map<String, Object> variables, Map<String, Object> context)
    {
        synchronized (this)
        {
            return graphql.execute(ExecutionInput.newExecutionInput().query(query).operationName(operationName)
                .variables(variables == null ? Map.of() : variables).graphQLContext(context).build());
        }
    }

    /**
     * Shopify's requested cost: 1 for each object, 2 for each connection, times the `first` of
     * every connection above it; 10 for each mutation.
     */
    int cost(Document doc, String operationName, Map<String, Object> variables)
    {
        OperationDefinition op = operation(doc, operationName);
        if (op != null && op.getOperation() == OperationDefinition.Operation.MUTATION)
            return 10 * op.getSelectionSet().getSelections().size();
        return QueryTraverser.newQueryTraverser().schema(schema).document(doc).operationName(operationName)
            .variables(variables == null ? Map.of() : variables).build().reducePreOrder((env, acc) -> acc + fieldCost(env), 0);
    }

    private static int fieldCost(QueryVisitorFieldEnvironment env)
    {
        if (env.isTypeNameIntrospectionField())
            return 0;
        GraphQLType type = GraphQLTypeUtil.unwrapAll(env.getFieldDefinition().getType());
        String name = ((GraphQLNamedType)type).getName();
        int cost;
        if (name.endsWith("Connection"))
            cost = 2;
        else if (type instanceof GraphQLFieldsContainer && !name.endsWith("Edge") && !name.equals("PageInfo"))
            cost = 1;
        else
            return 0;
        for (QueryVisitorFieldEnvironment p = env.getParentEnvironment(); p != null; p = p.getParentEnvironment())
            if (((GraphQLNamedType)GraphQLTypeUtil.unwrapAll(p.getFieldDefinition().getType())).getName().endsWith("Connection"))
                cost *= Math.max(1, p.getArguments().get("first") instanceof Integer ? (Integer)p.getArguments().get("first") : 1);
        return cost;
    }

    static OperationDefinition operation(Document doc, String name)
    {
        for (OperationDefinition op : doc.getDefinitionsOfType(OperationDefinition.class))
            if (name == null || name.equals(op.getName()))
                return op;
        return null;
    }

    // ---------------------------------------------------------------- reading

    private Object fetch(DataFetchingEnvironment env)
    {
        String name = env.getField().getName();
        String parent = ((GraphQLNamedType)env.getParentType()).getName();
        GraphQLType type = GraphQLTypeUtil.unwrapAll(env.getFieldType());
        String typeName = ((GraphQLNamedType)type).getName();
        try
        {
            if (parent.equals("QueryRoot"))
                return root(env, name, typeName);
            if (parent.equals("Mutation"))
                return new Mutations(this, env).run(name);
            Map<String, Object> src = env.getSource();
            Object v = computed(parent, name, src, env.getArguments());
            if (v != NONE)
                return v;
            v = src.get(name);
            if (typeName.endsWith("Connection"))
                return connection(env, typeName, v instanceof List ? resolveAll(v) : linkedTo(typeName.replace("Connection", ""), src.get("id")));
            if (type instanceof GraphQLFieldsContainer || typeName.equals("Node"))
                return v instanceof List ? resolveAll(v) : resolve(v);
            return v;
        }
        catch (IllegalArgumentException e)
        {
            return DataFetcherResult.newResult().error(GraphqlErrorBuilder.newError(env).message(e.getMessage()).build()).build();
        }
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> resolve(Object v)
    {
        if (v instanceof String)
            return objects.get(v);
        return (Map<String, Object>)v;
    }

    List<Map<String, Object>> resolveAll(Object v)
    {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Object o : (List<?>)v)
            if (resolve(o) != null)
                l.add(resolve(o));
        return l;
    }

    /** The objects of a type that link to the given id, by a field or a list of ids. */
    List<Map<String, Object>> linkedTo(String type, Object id)
    {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> o : all(type))
            for (Map.Entry<String, Object> e : o.entrySet())
                if (!e.getKey().equals("id") && (id.equals(e.getValue()) || e.getValue() instanceof List && ((List<?>)e.getValue()).contains(id)))
                {
                    l.add(o);
                    break;
                }
        return l;
    }

    private Object root(DataFetchingEnvironment env, String name, String typeName)
    {
        Map<String, Object> args = env.getArguments();
        switch (name)
        {
            case "node":
                return lookup((String)args.get("id"), null);
            case "nodes":
                return ((List<?>)args.get("ids")).stream().map(id -> lookup((String)id, null)).collect(Collectors.toList());
            case "shop":
                return shop;
            // Both fields ignore any id argument and always return the one current installation,
            // with a fixed id, whereas Shopify's appInstallation looks up the installation with
            // the given id. Each scope's description is also just its handle with underscores
            // turned to spaces, not Shopify's written description.
            case "appInstallation":
            case "currentAppInstallation":
                return appInstallation(env.getGraphQlContext().get("scopes"));
            case "currentBulkOperation":
                String kind = args.get("type") == null ? "QUERY" : args.get("type").toString();
                Map<String, Object> last = null;
                for (Map<String, Object> op : all("BulkOperation"))
                    if (kind.equals(op.get("type")))
                        last = op;
                return last;
            case "localization":
                Map<String, Object> l = new LinkedHashMap<>();
                l.put("availableCountries", countries);
                l.put("country", countries.get(0));
                return l;
        }
        if (typeName.equals("Count"))
        {
            String type = ((GraphQLNamedType)GraphQLTypeUtil.unwrapAll(schema.getQueryType().getFieldDefinition(name.replace("Count", "")).getType())).getName();
            List<Map<String, Object>> l = filter(all(type.replace("Connection", "")), type.replace("Connection", ""), (String)args.get("query"));
            return count(l.size(), args.containsKey("limit") ? (Integer)args.get("limit") : Integer.valueOf(10000));
        }
        if (typeName.endsWith("Connection"))
            return connection(env, typeName, all(typeName.replace("Connection", "")));
        return lookup((String)args.get("id"), typeName);
    }

    private Map<String, Object> lookup(String id, String type)
    {
        if (typeOf(id) == null)
            throw new IllegalArgumentException("Invalid global id '" + id + "'");
        Map<String, Object> o = objects.get(id);
        return o != null && (type == null || type.equals(typeOf(id))) ? o : null;
    }

    Map<String, Object> appInstallation(Object scopes)
    {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("id", "gid://shopify/AppInstallation/1");
        a.put("app", app);
        a.put("publication", app.get("publication"));
        List<Map<String, Object>> handles = new ArrayList<>();
        for (Object s : (List<?>)scopes)
            handles.add(Map.of("handle", s, "description", s.toString().replace('_', ' ')));
        a.put("accessScopes", handles);
        return a;
    }

    private static Map<String, Object> count(int n, Integer limit)
    {
        Map<String, Object> c = new LinkedHashMap<>();
        boolean capped = limit != null && n > limit;
        c.put("count", capped ? limit : n);
        c.put("precision", capped ? "AT_LEAST" : "EXACT");
        return c;
    }

    private static Map<String, Object> money(BigDecimal amount, Object currency)
    {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("amount", amount.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString());
        m.put("currencyCode", currency);
        return m;
    }

    static BigDecimal decimal(Object v)
    {
        return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    /** Fields worked out from other data rather than stored; NONE for a stored field. */
    @SuppressWarnings("unchecked")
    private Object computed(String type, String name, Map<String, Object> src, Map<String, Object> args)
    {
        String id = (String)src.get("id");
        switch (type + "." + name)
        {
            case "Product.description":
            case "Collection.description":
                return String.valueOf(src.getOrDefault("descriptionHtml", "")).replaceAll("<[^>]*>", "");
            case "Product.totalInventory":
                return linkedTo("ProductVariant", id).stream().mapToInt(v -> v.get("inventoryQuantity") == null ? 0 : ((Number)v.get("inventoryQuantity")).intValue()).sum();
            case "Product.tracksInventory":
                // Always true in this stub, whatever the product's variants hold, whereas Shopify
                // reports whether inventory tracking is enabled for the product.
                return Boolean.TRUE;
            case "Product.priceRangeV2":
                List<BigDecimal> prices = linkedTo("ProductVariant", id).stream().map(v -> decimal(v.get("price"))).sorted().collect(Collectors.toList());
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("minVariantPrice", money(prices.isEmpty() ? BigDecimal.ZERO : prices.get(0), shop.get("currencyCode")));
                r.put("maxVariantPrice", money(prices.isEmpty() ? BigDecimal.ZERO : prices.get(prices.size() - 1), shop.get("currencyCode")));
                return r;
            case "ProductVariant.displayName":
                return resolve(src.get("product")).get("title") + " - " + src.get("title");
            case "ProductVariant.availableForSale":
                return "ACTIVE".equals(resolve(src.get("product")).get("status")) && decimal(src.get("inventoryQuantity")).signum() > 0;
            case "Customer.displayName":
                String n = ((src.get("firstName") == null ? "" : src.get("firstName")) + " " + (src.get("lastName") == null ? "" : src.get("lastName"))).trim();
                return n.isEmpty() ? String.valueOf(src.get(src.get("email") != null ? "email" : "phone")) : n;
            case "Customer.numberOfOrders":
                return linkedTo("Order", id).size();
            case "Customer.amountSpent":
                return money(linkedTo("Order", id).stream().map(o -> decimal(((Map<String, Map<String, Object>>)o.get("totalPriceSet")).get("shopMoney").get("amount"))).reduce(BigDecimal.ZERO, BigDecimal::add), shop.get("currencyCode"));
            case "Order.fulfillments":
                return resolveAll(src.getOrDefault("fulfillments", List.of()));
            case "Order.taxLines":
            case "DraftOrder.taxLines":
                return resolveAll(src.get("lineItems")).stream().flatMap(li -> ((List<?>)li.getOrDefault("taxLines", List.of())).stream()).collect(Collectors.toList());
            case "Collection.hasProduct":
                return ((List<?>)src.get("products")).contains(args.get("id"));
            case "Metafield.ownerType":
                return typeOf((String)src.get("owner")).toUpperCase();
            case "MoneyBag.presentmentMoney":
                return src.getOrDefault(name, src.get("shopMoney"));
            case "StorefrontAccessToken.accessScopes":
                // A fixed single scope for every token in this stub, whereas Shopify lists the
                // scopes the token was actually created with.
                return List.of(Map.of("handle", "unauthenticated_read_product_listings", "description", "Read products"));
        }
        if (name.equals("legacyResourceId"))
            return String.valueOf(tail(id));
        if (name.equals("metafield"))
            return linkedTo("Metafield", id).stream().filter(m -> m.get("key").equals(args.get("key"))
                && (args.get("namespace") == null || m.get("namespace").equals(args.get("namespace")))).findFirst().orElse(null);
        if (name.endsWith("Count") && src.containsKey(name.replace("Count", "")) || name.equals("variantsCount"))
        {
            Object v = src.get(name.replace("Count", ""));
            return count(v instanceof List ? resolveAll(v).size() : linkedTo("ProductVariant", id).size(), null);
        }
        return NONE;
    }

    // ---------------------------------------------------------------- connections

    /** The value of a field for search and sort: ids by their number, money by its amount. */
    @SuppressWarnings("unchecked")
    private Object value(Map<String, Object> node, String type, String field)
    {
        if (field.equals("id"))
            return tail(node.get("id"));
        Object v = computed(type, field, node, Map.of());
        if (v == NONE)
            v = node.get(field);
        if (v instanceof Map && ((Map<?, ?>)v).get("shopMoney") != null)
            v = ((Map<String, Object>)v).get("shopMoney");
        if (v instanceof Map && ((Map<?, ?>)v).containsKey("amount"))
            v = ((Map<?, ?>)v).get("amount");
        return v;
    }

    /** Search fields are snake_case; a few name other data than their camelCase field. */
    private Object searchValue(Map<String, Object> node, String type, String field)
    {
        switch (field)
        {
            case "tag":
                return node.get("tags");
            case "sku":
                if (type.equals("Product"))
                    return linkedTo("ProductVariant", node.get("id")).stream().map(v -> v.get("sku")).collect(Collectors.toList());
                break;
            case "product_id":
            case "customer_id":
                return tail(node.get(field.replace("_id", "")));
            case "collection_id":
                return linkedTo("Collection", node.get("id")).stream().map(c -> tail(c.get("id"))).collect(Collectors.toList());
            case "financial_status":
            case "fulfillment_status":
                field = field.startsWith("fin") ? "displayFinancialStatus" : "displayFulfillmentStatus";
                return node.get(field);
            case "status":
                if (type.equals("Order"))
                    return Boolean.TRUE.equals(node.get("closed")) ? "closed" : node.get("cancelledAt") != null ? "cancelled" : "open";
                break;
            case "published_status":
                return node.get("publishedAt") == null ? "unpublished" : "published";
        }
        StringBuilder camel = new StringBuilder();
        for (String part : field.split("_"))
            camel.append(camel.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
        GraphQLFieldsContainer t = (GraphQLFieldsContainer)schema.getType(type);
        if (t == null || t.getFieldDefinition(camel.toString()) == null)
            return Search.UNKNOWN;
        return value(node, type, camel.toString());
    }

    List<Map<String, Object>> filter(List<Map<String, Object>> items, String type, String query)
    {
        Predicate<Map<String, Object>> p = Search.parse(query, (n, f) -> searchValue(n, type, f));
        return items.stream().filter(p).collect(Collectors.toList());
    }

    private Object sortValue(Map<String, Object> node, String type, String key)
    {
        switch (key)
        {
            case "ID":
            // RELEVANCE sorts by id number here, like ID, so a search query does not change the
            // order; Shopify ranks results by how well they match the query.
            case "RELEVANCE":
                return tail(node.get("id"));
            case "INVENTORY_TOTAL":
                return value(node, type, "totalInventory");
            case "ORDER_NUMBER":
                return String.valueOf(node.get("name")).replace("#", "");
            case "TOTAL_PRICE":
                return value(node, type, "totalPriceSet");
            case "NAME":
                return value(node, type, "displayName");
            case "CUSTOMER_NAME":
                return node.get("customer") == null ? null : value(resolve(node.get("customer")), "Customer", "displayName");
            case "FINANCIAL_STATUS":
                return node.get("displayFinancialStatus");
            case "FULFILLMENT_STATUS":
                return node.get("displayFulfillmentStatus");
        }
        StringBuilder camel = new StringBuilder();
        for (String part : key.toLowerCase().split("_"))
            camel.append(camel.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
        return value(node, type, camel.toString());
    }

    private Object connection(DataFetchingEnvironment env, String connectionType, List<Map<String, Object>> items)
    {
        String type = connectionType.replace("Connection", "");
        Map<String, Object> args = env.getArguments();
        boolean bulk = Boolean.TRUE.equals(env.getGraphQlContext().get("bulk"));
        Integer first = (Integer)args.get("first");
        // Only first and after page in this stub: a last or before argument is ignored, whereas
        // Shopify uses them to page backward from a cursor.
        if (!bulk && first == null)
            throw new IllegalArgumentException("you must provide one of first or last");
        if (!bulk && (first < 0 || first > 250))
            throw new IllegalArgumentException("The value of the argument 'first' must be between 0 and 250, got " + first + ".");
        items = filter(items, type, (String)args.get("query"));
        if (args.get("namespace") != null)
            items.removeIf(m -> !args.get("namespace").equals(m.get("namespace")));
        String key = args.get("sortKey") == null ? "ID" : args.get("sortKey").toString();
        int dir = Boolean.TRUE.equals(args.get("reverse")) ? -1 : 1;
        Comparator<Object[]> order = (a, b) -> {
            int c = Search.compare(a[0], b[0]);
            return dir * (c != 0 ? c : Search.compare(a[1], b[1]));
        };
        List<Object[]> keyed = new ArrayList<>();
        for (Map<String, Object> o : items)
            keyed.add(new Object[] {sortValue(o, type, key), tail(o.get("id")), o});
        keyed.sort(order);
        int start = 0;
        if (args.get("after") != null)
        {
            Object[] cursor = decodeCursor((String)args.get("after"));
            while (start < keyed.size() && order.compare(keyed.get(start), cursor) <= 0)
                start++;
        }
        int end = bulk || first == null ? keyed.size() : Math.min(keyed.size(), start + first);
        List<Map<String, Object>> edges = new ArrayList<>();
        List<Object> nodes = new ArrayList<>();
        for (Object[] k : keyed.subList(start, end))
        {
            Map<String, Object> edge = new LinkedHashMap<>();
            edge.put("cursor", Base64.getEncoder().encodeToString(Json.write(List.of(String.valueOf(k[0]), k[1])).getBytes(StandardCharsets.UTF_8)));
            edge.put("node", k[2]);
            edges.add(edge);
            nodes.add(k[2]);
        }
        Map<String, Object> pageInfo = new LinkedHashMap<>();
        pageInfo.put("hasNextPage", end < keyed.size());
        pageInfo.put("hasPreviousPage", start > 0);
        pageInfo.put("startCursor", edges.isEmpty() ? null : edges.get(0).get("cursor"));
        pageInfo.put("endCursor", edges.isEmpty() ? null : edges.get(edges.size() - 1).get("cursor"));
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("edges", edges);
        c.put("nodes", nodes);
        c.put("pageInfo", pageInfo);
        return c;
    }

    private static Object[] decodeCursor(String cursor)
    {
        try
        {
            List<?> l = (List<?>)Json.parse(new String(Base64.getDecoder().decode(cursor), StandardCharsets.UTF_8));
            return new Object[] {"null".equals(l.get(0)) ? null : l.get(0), l.get(1)};
        }
        catch (RuntimeException e)
        {
            throw new IllegalArgumentException("Invalid cursor for current pagination sort.");
        }
    }

    // ---------------------------------------------------------------- bulk operations

    /**
     * Runs a bulk query and stores its JSONL: one line per object of each connection, a nested
     * connection's objects on lines of their own after their parent, with __parentId.
     */
    Map<String, Object> runBulkQuery(String query, Map<String, Object> context, List<Map<String, Object>> errors)
    {
        if (inProgress("QUERY", errors))
            return null;
        Map<String, Object> ctx = new LinkedHashMap<>(context);
        ctx.put("bulk", Boolean.TRUE);
        ExecutionResult r = null;
        Document doc = null;
        try
        {
            doc = parse(query);
            r = execute(query, null, null, ctx);
        }
        catch (RuntimeException e)
        {
            errors.add(Mutations.error(e.getMessage(), "query"));
        }
        if (r != null && !r.getErrors().isEmpty())
            errors.add(Mutations.error("Invalid bulk query: " + r.getErrors().get(0).getMessage(), "query"));
        if (!errors.isEmpty())
            return null;
        List<String> lines = new ArrayList<>();
        Map<String, FragmentDefinition> fragments = new LinkedHashMap<>();
        doc.getDefinitionsOfType(FragmentDefinition.class).forEach(f -> fragments.put(f.getName(), f));
        Map<String, Object> data = r.getData();
        try
        {
            for (Object[] f : fields(operation(doc, null).getSelectionSet(), schema.getQueryType(), fragments))
            {
                Field field = (Field)f[0];
                Object v = data.get(field.getResultKey());
                GraphQLFieldDefinition def = ((GraphQLFieldsContainer)f[1]).getFieldDefinition(field.getName());
                if (def != null && v != null)
                    emit(field, def, v, null, lines, fragments);
            }
        }
        catch (IllegalArgumentException e)
        {
            errors.add(Mutations.error(e.getMessage(), "query"));
            return null;
        }
        int roots = (int)lines.stream().filter(l -> !l.contains("\"__parentId\":")).count();
        return finish("QUERY", query, String.join("\n", lines), lines.size(), roots, context);
    }

    /** The fields of a selection set, through fragments, each with the type that declares it. */
    private List<Object[]> fields(SelectionSet set, GraphQLType parent, Map<String, FragmentDefinition> fragments)
    {
        List<Object[]> l = new ArrayList<>();
        if (set == null)
            return l;
        for (Selection<?> s : set.getSelections())
        {
            if (s instanceof Field)
                l.add(new Object[] {s, parent});
            else if (s instanceof InlineFragment)
            {
                InlineFragment i = (InlineFragment)s;
                l.addAll(fields(i.getSelectionSet(), i.getTypeCondition() == null ? parent : schema.getType(i.getTypeCondition().getName()), fragments));
            }
            else if (s instanceof FragmentSpread && fragments.containsKey(((FragmentSpread)s).getName()))
            {
                FragmentDefinition d = fragments.get(((FragmentSpread)s).getName());
                l.addAll(fields(d.getSelectionSet(), schema.getType(d.getTypeCondition().getName()), fragments));
            }
        }
        return l;
    }

    @SuppressWarnings("unchecked")
    private void emit(Field field, GraphQLFieldDefinition def, Object value, Object parentId, List<String> lines, Map<String, FragmentDefinition> fragments)
    {
        GraphQLType type = GraphQLTypeUtil.unwrapAll(def.getType());
        if (!((GraphQLNamedType)type).getName().endsWith("Connection"))
        {
            for (Object o : value instanceof List ? (List<Object>)value : List.of(value))
                emitObject(field.getSelectionSet(), type, (Map<String, Object>)o, parentId, lines, fragments);
            return;
        }
        for (Object[] f : fields(field.getSelectionSet(), type, fragments))
        {
            Field part = (Field)f[0];
            Object v = ((Map<String, Object>)value).get(part.getResultKey());
            if (part.getName().equals("nodes"))
                for (Object o : (List<Object>)v)
                    emitObject(part.getSelectionSet(), GraphQLTypeUtil.unwrapAll(((GraphQLFieldsContainer)type).getFieldDefinition("nodes").getType()), (Map<String, Object>)o, parentId, lines, fragments);
            else if (part.getName().equals("edges"))
                for (Object e : (List<Object>)v)
                    for (Object[] ef : fields(part.getSelectionSet(), null, fragments))
                        if (((Field)ef[0]).getName().equals("node"))
                            emitObject(((Field)ef[0]).getSelectionSet(), schema.getType(((GraphQLNamedType)type).getName().replace("Connection", "")),
                                (Map<String, Object>)((Map<String, Object>)e).get(((Field)ef[0]).getResultKey()), parentId, lines, fragments);
        }
    }

    private void emitObject(SelectionSet set, GraphQLType type, Map<String, Object> obj, Object parentId, List<String> lines, Map<String, FragmentDefinition> fragments)
    {
        if (obj == null)
            return;
        Map<String, Object> line = new LinkedHashMap<>(obj);
        List<Object[]> nested = new ArrayList<>();
        Object id = null;
        for (Object[] f : fields(set, type, fragments))
        {
            Field field = (Field)f[0];
            GraphQLFieldDefinition def = f[1] instanceof GraphQLFieldsContainer ? ((GraphQLFieldsContainer)f[1]).getFieldDefinition(field.getName()) : null;
            if (field.getName().equals("id"))
                id = obj.get(field.getResultKey());
            if (def != null && ((GraphQLNamedType)GraphQLTypeUtil.unwrapAll(def.getType())).getName().endsWith("Connection"))
            {
                line.remove(field.getResultKey());
                nested.add(new Object[] {field, def});
            }
        }
        if (parentId != null)
            line.put("__parentId", parentId);
        lines.add(Json.write(line));
        for (Object[] n : nested)
        {
            Object v = obj.get(((Field)n[0]).getResultKey());
            if (v == null)
                continue;
            if (id == null)
                throw new IllegalArgumentException("The parent of the nested connection '" + ((Field)n[0]).getName() + "' must select the 'id' field.");
            emit((Field)n[0], (GraphQLFieldDefinition)n[1], v, id, lines, fragments);
        }
    }

    /** Shopify runs one bulk operation of a type at a time for an app and shop. */
    private boolean inProgress(String type, List<Map<String, Object>> errors)
    {
        for (Map<String, Object> op : all("BulkOperation"))
            if (type.equals(op.get("type")) && ("CREATED".equals(op.get("status")) || "RUNNING".equals(op.get("status"))))
                errors.add(Mutations.error("A bulk " + type.toLowerCase() + " operation for this app and shop is already in progress: " + op.get("id") + "."));
        return !errors.isEmpty();
    }

    /** Ends a running operation after its run time: from then on its poll sees it completed, with its result. */
    private void complete(Map<String, Object> op, long millis)
    {
        Object url = op.put("url", null);
        op.put("completedAt", null);
        Thread t = new Thread(() -> {
            try
            {
                Thread.sleep(millis);
            }
            catch (InterruptedException e)
            {
                return;
            }
            synchronized (this)
            {
                op.put("status", "COMPLETED");
                op.put("completedAt", now());
                op.put("url", url);
            }
        }, "bulk-operation");
        t.setDaemon(true);
        t.start();
    }

    /** Runs a mutation once for each line of variables in a staged upload, into a JSONL result. */
    Map<String, Object> runBulkMutation(String mutation, String path, Map<String, Object> context, List<Map<String, Object>> errors)
    {
        if (inProgress("MUTATION", errors))
            return null;
        String content = uploads.get(path);
        if (content == null)
        {
            errors.add(Mutations.error("The staged upload path '" + path + "' does not exist.", "stagedUploadPath"));
            return null;
        }
        try
        {
            OperationDefinition op = operation(parse(mutation), null);
            if (op == null || op.getOperation() != OperationDefinition.Operation.MUTATION || op.getSelectionSet().getSelections().size() != 1)
                errors.add(Mutations.error("Bulk mutations must contain exactly one mutation field.", "mutation"));
        }
        catch (RuntimeException e)
        {
            errors.add(Mutations.error(e.getMessage(), "mutation"));
        }
        if (!errors.isEmpty())
            return null;
        List<String> out = new ArrayList<>();
        int lineNumber = 0;
        for (String line : content.split("\r?\n"))
        {
            if (line.isBlank())
                continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> vars = (Map<String, Object>)Json.parse(line);
            Map<String, Object> r = new LinkedHashMap<>(execute(mutation, null, vars, context).toSpecification());
            r.put("__lineNumber", lineNumber++);
            out.add(Json.write(r));
        }
        return finish("MUTATION", mutation, String.join("\n", out), out.size(), out.size(), context);
    }

    private Map<String, Object> finish(String type, String query, String jsonl, int count, int roots, Map<String, Object> context)
    {
        Map<String, Object> op = new LinkedHashMap<>();
        op.put("id", newId("BulkOperation"));
        op.put("status", bulkRunMillis > 0 ? "RUNNING" : "COMPLETED");
        op.put("type", type);
        op.put("errorCode", null);
        op.put("query", query);
        op.put("createdAt", now());
        op.put("completedAt", now());
        op.put("objectCount", String.valueOf(count));
        op.put("rootObjectCount", String.valueOf(roots));
        String file = UUID.randomUUID() + ".jsonl";
        if (count > 0)
            results.put(file, jsonl.endsWith("\n") ? jsonl : jsonl + "\n");
        op.put("fileSize", count > 0 ? String.valueOf(results.get(file).getBytes(StandardCharsets.UTF_8).length) : null);
        op.put("url", count > 0 ? context.get("base") + "bulk-results/" + file : null);
        op.put("partialDataUrl", null);
        objects.put((String)op.get("id"), op);
        if (bulkRunMillis > 0)
            complete(op, bulkRunMillis);
        // the run answers with the operation as just created; polling sees it completed
        Map<String, Object> created = new LinkedHashMap<>(op);
        created.put("status", "CREATED");
        created.put("completedAt", null);
        created.put("url", null);
        return created;
    }
}
