/*
 * Runs Admin API mutations against the object store held in Graph. run maps a mutation name to a
 * handler, which reads its arguments from the GraphQL environment and records each input failure
 * in errors. payload returns the changed object, or null in its place once any error is recorded,
 * together with userErrors. Most handlers change the store only while errors is empty. errors is
 * never cleared, so each instance serves one mutation. Stored objects are maps keyed by gid and
 * linked by id strings, which delete removes from owners and lists.
 */
package shopifyadmin;

import graphql.schema.DataFetchingEnvironment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Shopify's Admin API (test use only): the mutations. Each checks its input as
 * Shopify does for the common mistakes and answers them in userErrors{field message}; otherwise it
 * changes the data and answers the changed object.
 */
final class Mutations
{
    private final Graph g;
    private final DataFetchingEnvironment env;
    private final List<Map<String, Object>> errors = new ArrayList<>();

    Mutations(Graph g, DataFetchingEnvironment env)
    {
        this.g = g;
        this.env = env;
    }

    static Map<String, Object> error(String message, Object... field)
    {
        Map<String, Object> e = new LinkedHashMap<>();
        List<String> path = new ArrayList<>();
        for (Object f : field)
            path.add(String.valueOf(f));
        e.put("field", field.length == 0 ? null : path);
        e.put("message", message);
        return e;
    }

    private Map<String, Object> payload(String key, Object value)
    {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put(key, errors.isEmpty() ? value : null);
        p.put("userErrors", errors);
        return p;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> arg(String name)
    {
        return (Map<String, Object>)env.getArgument(name);
    }

    /** The stored object of a type for an id, or null with a userError on the given field. */
    private Map<String, Object> existing(Object id, String type, Object... field)
    {
        Map<String, Object> o = id instanceof String && type.equals(Graph.typeOf((String)id)) ? g.objects.get(id) : null;
        if (o == null)
            errors.add(error(type.replaceAll("([a-z])([A-Z])", "$1 $2").replace("Product Variant", "Product variant") + " does not exist", field));
        return o;
    }

    private static boolean blank(Object v)
    {
        return v == null || v.toString().isBlank();
    }

    private Map<String, Object> create(String type, Map<String, Object> input, Object... defaults)
    {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", g.newId(type));
        for (int i = 0; i < defaults.length; i += 2)
            o.put((String)defaults[i], defaults[i + 1]);
        if (input != null)
            input.forEach((k, v) -> {
                if (!k.equals("id"))
                    o.put(k, v);
            });
        o.put("createdAt", Graph.now());
        o.put("updatedAt", Graph.now());
        g.objects.put((String)o.get("id"), o);
        return o;
    }

    private static void update(Map<String, Object> o, Map<String, Object> input)
    {
        input.forEach((k, v) -> {
            if (!k.equals("id"))
                o.put(k, v);
        });
        o.put("updatedAt", Graph.now());
    }

    private static String handle(Object title)
    {
        return String.valueOf(title).toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    private void delete(String id)
    {
        g.objects.remove(id);
        // a product's variants and an owner's metafields go with it
        g.objects.values().removeIf(o -> id.equals(o.get("owner")) || id.equals(o.get("product")) && Graph.typeOf((String)o.get("id")).equals("ProductVariant"));
        for (Map<String, Object> o : g.objects.values())
            for (Object v : o.values())
                if (v instanceof List && ((List<?>)v).contains(id))
                    ((List<?>)v).remove(id);
    }

    Object run(String name)
    {
        switch (name)
        {
            case "productCreate": return productCreate(arg("product"));
            case "productUpdate": return productUpdate(arg("product"));
            case "productDelete": return deleted("deletedProductId", arg("input").get("id"), "Product", "id");
            case "productVariantsBulkCreate":
            case "productVariantsBulkUpdate": return variantsBulk(env.getArgument("productId"), env.getArgument("variants"), name.endsWith("Create"));
            case "productVariantsBulkDelete": return variantsBulkDelete(env.getArgument("productId"), env.getArgument("variantsIds"));
            case "customerCreate":
            case "customerUpdate": return customer(arg("input"), name.endsWith("Create"));
            case "customerDelete": return customerDelete(arg("input").get("id"));
            case "orderCreate": return orderCreate(arg("order"));
            case "orderUpdate": return orderUpdate(arg("input"), false);
            case "orderClose": return orderUpdate(arg("input"), true);
            case "orderDelete": return deleted("deletedId", env.getArgument("orderId"), "Order", "orderId");
            case "collectionCreate":
            case "collectionUpdate": return collection(arg("input"), name.endsWith("Create"));
            case "collectionDelete": return deleted("deletedCollectionId", arg("input").get("id"), "Collection", "id");
            case "collectionAddProducts":
            case "collectionRemoveProducts": return collectionProducts(env.getArgument("id"), env.getArgument("productIds"), name.contains("Add"));
            case "metafieldsSet": return metafieldsSet(env.getArgument("metafields"));
            case "metafieldDelete": return deleted("deletedId", arg("input").get("id"), "Metafield", "id");
            case "storefrontAccessTokenCreate": return storefrontTokenCreate(arg("input"));
            case "storefrontAccessTokenDelete": return deleted("deletedStorefrontAccessTokenId", arg("input").get("id"), "StorefrontAccessToken", "id");
            case "stagedUploadsCreate": return stagedUploads(env.getArgument("input"));
            case "bulkOperationRunQuery":
                return payload("bulkOperation", g.runBulkQuery(env.getArgument("query"), context(), errors));
            case "bulkOperationRunMutation":
                return payload("bulkOperation", g.runBulkMutation(env.getArgument("mutation"), env.getArgument("stagedUploadPath"), context(), errors));
        }
        throw new IllegalArgumentException("Field '" + name + "' doesn't exist on type 'Mutation'");
    }

    private Map<String, Object> context()
    {
        Map<String, Object> c = new LinkedHashMap<>();
        env.getGraphQlContext().stream().forEach(e -> c.put(String.valueOf(e.getKey()), e.getValue()));
        return c;
    }

    private Object deleted(String key, Object id, String type, String field)
    {
        if (existing(id, type, field) != null)
            delete((String)id);
        return payload(key, id);
    }

    private Object productCreate(Map<String, Object> in)
    {
        if (blank(in.get("title")))
            errors.add(error("Title can't be blank", "title"));
        if (!errors.isEmpty())
            return payload("product", null);
        // The handle is derived from the title with no uniqueness check, so two products with the
        // same title share a handle, while Shopify adds a suffix to keep handles unique.
        Map<String, Object> p = create("Product", in, "title", "", "handle", handle(in.get("title")), "descriptionHtml", "", "vendor", "Stand-in Shop",
            "productType", "", "status", "ACTIVE", "tags", List.of(), "templateSuffix", null, "publishedAt", null);
        // Shopify gives every new product one variant
        create("ProductVariant", null, "product", p.get("id"), "title", "Default Title", "sku", null, "barcode", null, "price", "0.00", "compareAtPrice", null,
            "position", 1, "inventoryQuantity", 0, "taxable", Boolean.TRUE, "selectedOptions", List.of(Map.of("name", "Title", "value", "Default Title")));
        return payload("product", p);
    }

    private Object productUpdate(Map<String, Object> in)
    {
        Map<String, Object> p = existing(in.get("id"), "Product", "id");
        if (in.containsKey("title") && blank(in.get("title")))
            errors.add(error("Title can't be blank", "title"));
        if (errors.isEmpty())
            update(p, in);
        return payload("product", p);
    }

    @SuppressWarnings("unchecked")
    private Object variantsBulk(String productId, List<Map<String, Object>> inputs, boolean create)
    {
        List<Map<String, Object>> variants = new ArrayList<>(inputs);
        Map<String, Object> product = existing(productId, "Product", "productId");
        List<Map<String, Object>> own = product == null ? List.of() : g.linkedTo("ProductVariant", productId);
        List<Map<String, Object>> changed = new ArrayList<>();
        for (int i = 0; i < variants.size(); i++)
        {
            Map<String, Object> in = new LinkedHashMap<>(variants.get(i));
            if (in.get("price") != null && (!in.get("price").toString().matches("\\d+(\\.\\d+)?")))
                errors.add(error("Price must be a number greater than or equal to 0", "variants", i, "price"));
            Map<String, Object> v = null;
            if (!create && (v = existing(in.get("id"), "ProductVariant", "variants", i, "id")) != null && !productId.equals(v.get("product")))
                errors.add(error("Product variant does not belong to the product", "variants", i, "id"));
            if (in.get("optionValues") != null)
            {
                List<Map<String, Object>> options = new ArrayList<>();
                List<String> names = new ArrayList<>();
                for (Map<String, Object> o : (List<Map<String, Object>>)in.remove("optionValues"))
                {
                    options.add(Map.of("name", o.get("optionName"), "value", o.get("name")));
                    names.add((String)o.get("name"));
                }
                in.put("selectedOptions", options);
                in.put("title", String.join(" / ", names));
                for (Map<String, Object> other : own)
                    if (other != v && in.get("title").equals(other.get("title")))
                        errors.add(error("The variant '" + in.get("title") + "' already exists.", "variants", i));
            }
            if (in.get("inventoryItem") != null)
                in.put("sku", ((Map<String, Object>)in.remove("inventoryItem")).get("sku"));
            changed.add(v == null ? in : v);
            variants.set(i, in);
        }
        if (!errors.isEmpty())
            return payload("product", null);
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < variants.size(); i++)
        {
            if (create)
                out.add(create("ProductVariant", variants.get(i), "product", productId, "title", "Default Title", "sku", null, "barcode", null, "price", "0.00",
                    "compareAtPrice", null, "position", own.size() + i + 1, "inventoryQuantity", 0, "taxable", Boolean.TRUE, "selectedOptions", List.of()));
            else
            {
                update(changed.get(i), variants.get(i));
                out.add(changed.get(i));
            }
        }
        Map<String, Object> p = payload("product", product);
        p.put("productVariants", out);
        return p;
    }

    private Object variantsBulkDelete(String productId, List<String> ids)
    {
        Map<String, Object> product = existing(productId, "Product", "productId");
        for (int i = 0; i < ids.size(); i++)
        {
            Map<String, Object> v = existing(ids.get(i), "ProductVariant", "variantsIds", i);
            if (v != null && !productId.equals(v.get("product")))
                errors.add(error("Product variant does not belong to the product", "variantsIds", i));
        }
        if (errors.isEmpty())
            ids.forEach(this::delete);
        return payload("product", product);
    }

    @SuppressWarnings("unchecked")
    private Object customer(Map<String, Object> in, boolean create)
    {
        Map<String, Object> c = create ? null : existing(in.get("id"), "Customer", "id");
        if (create && blank(in.get("email")) && blank(in.get("phone")) && blank(in.get("firstName")) && blank(in.get("lastName")))
            errors.add(error("A name, phone number, or email address must be present"));
        Object email = in.get("email");
        if (!blank(email) && !email.toString().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            errors.add(error("Email is invalid", "email"));
        else if (!blank(email) && g.all("Customer").stream().anyMatch(o -> o != c && email.toString().equalsIgnoreCase((String)o.get("email"))))
            errors.add(error("Email has already been taken", "email"));
        if (!errors.isEmpty())
            return payload("customer", null);
        Map<String, Object> input = new LinkedHashMap<>(in);
        List<Map<String, Object>> addresses = (List<Map<String, Object>>)input.remove("addresses");
        if (addresses != null && !addresses.isEmpty())
        {
            Map<String, Object> a = new LinkedHashMap<>(addresses.get(0));
            a.put("id", g.newId("MailingAddress"));
            a.put("countryCodeV2", a.remove("countryCode"));
            input.put("defaultAddress", a);
        }
        if (c != null)
        {
            update(c, input);
            return payload("customer", c);
        }
        return payload("customer", create("Customer", input, "firstName", null, "lastName", null, "email", null, "phone", null, "note", null, "tags", List.of(),
            "state", "DISABLED", "verifiedEmail", Boolean.TRUE, "taxExempt", Boolean.FALSE, "defaultAddress", null));
    }

    private Object customerDelete(Object id)
    {
        if (existing(id, "Customer", "id") != null && !g.linkedTo("Order", id).isEmpty())
            errors.add(error("Customer can't be deleted because they have associated orders", "id"));
        if (errors.isEmpty())
            delete((String)id);
        return payload("deletedCustomerId", id);
    }

    @SuppressWarnings("unchecked")
    private Object orderCreate(Map<String, Object> in)
    {
        List<Map<String, Object>> items = (List<Map<String, Object>>)in.get("lineItems");
        if (items == null || items.isEmpty())
            errors.add(error("Line items must have at least one line item", "order", "lineItems"));
        Object customerId = in.get("customerId");
        if (customerId != null)
            existing(customerId, "Customer", "order", "customerId");
        Object currency = in.get("currency") == null ? "USD" : in.get("currency");
        List<Map<String, Object>> lines = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; items != null && i < items.size(); i++)
        {
            Map<String, Object> li = items.get(i);
            Map<String, Object> variant = li.get("variantId") == null ? null : existing(li.get("variantId"), "ProductVariant", "order", "lineItems", i, "variantId");
            if (variant == null && blank(li.get("title")))
                errors.add(error("Title can't be blank", "order", "lineItems", i, "title"));
            if ((Integer)li.get("quantity") < 1)
                errors.add(error("Quantity must be greater than or equal to 1", "order", "lineItems", i, "quantity"));
            if (!errors.isEmpty())
                continue;
            Map<String, Object> product = variant == null ? null : g.resolve(variant.get("product"));
            Object price = li.get("priceSet") != null ? ((Map<String, Map<String, Object>>)li.get("priceSet")).get("shopMoney").get("amount") : variant == null ? "0.00" : variant.get("price");
            // The total is only unit price times quantity summed over lines, with taxLines left
            // empty; the tax, shipping and discount amounts that Shopify adds to order totals are
            // not counted here.
            total = total.add(Graph.decimal(price).multiply(BigDecimal.valueOf((Integer)li.get("quantity"))));
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("id", g.newId("LineItem"));
            line.put("title", product != null ? product.get("title") : li.get("title"));
            line.put("name", variant != null && !"Default Title".equals(variant.get("title")) ? line.get("title") + " - " + variant.get("title") : line.get("title"));
            line.put("sku", li.get("sku") != null || variant == null ? li.get("sku") : variant.get("sku"));
            line.put("quantity", li.get("quantity"));
            line.put("variant", li.get("variantId"));
            line.put("product", product == null ? null : product.get("id"));
            line.put("originalUnitPriceSet", moneyBag(price, currency));
            line.put("taxLines", List.of());
            lines.add(line);
        }
        if (!errors.isEmpty())
            return payload("order", null);
        // The next number is one past the highest name still stored, so deleting the newest order
        // lets its number be reused, whereas Shopify does not reuse order numbers.
        long number = 1000 + g.all("Order").stream().mapToLong(o -> Long.parseLong(String.valueOf(o.get("name")).replaceAll("\\D", "")) - 1000).max().orElse(0) + 1;
        if (customerId == null && in.get("email") != null)
            customerId = g.all("Customer").stream().filter(c -> in.get("email").equals(c.get("email"))).map(c -> c.get("id")).findFirst().orElse(null);
        Map<String, Object> input = new LinkedHashMap<>(in);
        input.keySet().removeAll(Arrays.asList("lineItems", "customerId", "currency", "financialStatus"));
        Map<String, Object> o = create("Order", input, "name", "#" + number, "email", null, "phone", null, "note", null, "tags", List.of(),
            "processedAt", Graph.now(), "closed", Boolean.FALSE, "closedAt", null, "cancelledAt", null,
            "displayFinancialStatus", in.get("financialStatus") == null ? "PENDING" : in.get("financialStatus"), "displayFulfillmentStatus", "UNFULFILLED",
            "returnStatus", "NO_RETURN", "test", Boolean.FALSE, "currencyCode", currency, "totalPriceSet", moneyBag(total, currency),
            "subtotalPriceSet", moneyBag(total, currency), "customer", customerId, "shippingAddress", null);
        o.put("lineItems", lines);
        lines.forEach(l -> g.objects.put((String)l.get("id"), l));
        return payload("order", o);
    }

    private static Map<String, Object> moneyBag(Object amount, Object currency)
    {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("amount", Graph.decimal(amount).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString());
        m.put("currencyCode", currency);
        return Map.of("shopMoney", m, "presentmentMoney", m);
    }

    private Object orderUpdate(Map<String, Object> in, boolean close)
    {
        Map<String, Object> o = existing(in.get("id"), "Order", "id");
        if (o != null && close && Boolean.TRUE.equals(o.get("closed")))
            errors.add(error("Order is already closed", "id"));
        if (errors.isEmpty() && close)
        {
            o.put("closed", Boolean.TRUE);
            o.put("closedAt", Graph.now());
        }
        if (errors.isEmpty())
            update(o, close ? Map.of() : in);
        return payload("order", o);
    }

    private Object collection(Map<String, Object> in, boolean create)
    {
        Map<String, Object> c = create ? null : existing(in.get("id"), "Collection", "id");
        if ((create || in.containsKey("title")) && blank(in.get("title")))
            errors.add(error("Title can't be blank", "title"));
        if (in.get("products") != null)
            for (Object p : (List<?>)in.get("products"))
                existing(p, "Product", "products");
        if (!errors.isEmpty())
            return payload("collection", null);
        if (c != null)
            update(c, in);
        else
            c = create("Collection", in, "title", "", "handle", handle(in.get("title")), "descriptionHtml", "", "sortOrder", "BEST_SELLING",
                "templateSuffix", null, "products", new ArrayList<>());
        if (c.get("products") != null)
            c.put("products", new ArrayList<>((List<?>)c.get("products")));
        return payload("collection", c);
    }

    @SuppressWarnings("unchecked")
    private Object collectionProducts(String id, List<String> productIds, boolean add)
    {
        Map<String, Object> c = existing(id, "Collection", "id");
        for (String p : productIds)
            existing(p, "Product", "productIds");
        if (errors.isEmpty())
        {
            List<Object> products = (List<Object>)c.get("products");
            for (String p : productIds)
                if (!add)
                    products.remove(p);
                else if (!products.contains(p))
                    products.add(p);
            c.put("updatedAt", Graph.now());
        }
        if (add)
            return payload("collection", c);
        Map<String, Object> job = new LinkedHashMap<>();
        job.put("id", g.newId("Job"));
        // The job is marked done at once because the removal has already been applied above;
        // Shopify instead returns a job that runs in the background and may not yet be done.
        job.put("done", Boolean.TRUE);
        g.objects.put((String)job.get("id"), job);
        return payload("job", job);
    }

    private Map<String, Object> metafield(Object owner, Object namespace, Object key)
    {
        return g.all("Metafield").stream().filter(m -> m.get("owner").equals(owner) && m.get("namespace").equals(namespace) && m.get("key").equals(key))
            .findFirst().orElse(null);
    }

    private Object metafieldsSet(List<Map<String, Object>> list)
    {
        // No cap applies to how many metafields one call sets, while Shopify limits metafieldsSet
        // to 25 per request.
        for (int i = 0; i < list.size(); i++)
        {
            Map<String, Object> in = list.get(i);
            if (!g.objects.containsKey(in.get("ownerId")))
                errors.add(error("Owner does not exist", "metafields", i, "ownerId"));
            Map<String, Object> m = metafield(in.get("ownerId"), in.getOrDefault("namespace", "$app"), in.get("key"));
            Object type = in.get("type") != null ? in.get("type") : m == null ? null : m.get("type");
            if (blank(type))
                errors.add(error("Type can't be blank", "metafields", i, "type"));
            else if (type.equals("number_integer") && !in.get("value").toString().matches("-?\\d+"))
                errors.add(error("Value must be an integer.", "metafields", i, "value"));
            else if (type.equals("boolean") && !in.get("value").toString().matches("true|false"))
                errors.add(error("Value must be true or false.", "metafields", i, "value"));
        }
        if (!errors.isEmpty())
            return payload("metafields", null);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> in : list)
        {
            Object ns = in.get("namespace") == null ? "$app" : in.get("namespace");
            Map<String, Object> m = metafield(in.get("ownerId"), ns, in.get("key"));
            if (m == null)
                m = create("Metafield", null, "owner", in.get("ownerId"), "namespace", ns, "key", in.get("key"), "description", null);
            m.put("value", in.get("value"));
            if (in.get("type") != null)
                m.put("type", in.get("type"));
            m.put("updatedAt", Graph.now());
            out.add(m);
        }
        return payload("metafields", out);
    }

    private Object storefrontTokenCreate(Map<String, Object> in)
    {
        if (blank(in.get("title")))
            errors.add(error("Title can't be blank", "input", "title"));
        Map<String, Object> t = errors.isEmpty() ? create("StorefrontAccessToken", in, "shop", "gid://shopify/Shop/1",
            "accessToken", UUID.randomUUID().toString().replace("-", "")) : null;
        Map<String, Object> p = payload("storefrontAccessToken", t);
        p.put("shop", g.objects.get("gid://shopify/Shop/1"));
        return p;
    }

    /** Upload targets served by the stand-in itself (POST /staged-uploads, multipart form). */
    private Object stagedUploads(List<Map<String, Object>> inputs)
    {
        List<Map<String, Object>> targets = new ArrayList<>();
        for (int i = 0; i < inputs.size(); i++)
        {
            Map<String, Object> in = inputs.get(i);
            if (blank(in.get("filename")))
            {
                errors.add(error("Filename can't be blank", "input", i, "filename"));
                continue;
            }
            String key = "tmp/1/" + String.valueOf(in.get("resource")).toLowerCase() + "/" + UUID.randomUUID() + "/" + in.get("filename");
            g.uploads.put(key, null);
            Object base = env.getGraphQlContext().get("base");
            List<Map<String, Object>> params = new ArrayList<>();
            for (String[] p : new String[][] {{"Content-Type", String.valueOf(in.get("mimeType"))}, {"success_action_status", "201"}, {"acl", "private"}, {"key", key}})
                params.add(Map.of("name", p[0], "value", p[1]));
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("url", base + "staged-uploads");
            t.put("resourceUrl", base + "staged-uploads/" + key);
            t.put("parameters", params);
            targets.add(t);
        }
        return payload("stagedTargets", targets);
    }
}
