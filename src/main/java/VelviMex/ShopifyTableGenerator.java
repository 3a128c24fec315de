/*
 * Builds the table list for a Shopify connection from internal models whose files match
 * "_Internal_%.rsd". process() loads each model, expands some of them into named variant tables
 * through buildTableVariants, passes each result through filterTable, and registers whatever is
 * not null with the execution context. Variants are clones of the loaded builder with extra
 * properties, many of them single-quoted JSON fragments from buildNodePath, buildPossiblePath and
 * buildPaginationObjects. isGeneratedTable repeats the same load and expansion to test a name. The
 * static arrays group table names for use elsewhere.
 */
package VelviMex;

import java.util.ArrayList;

public class ShopifyTableGenerator implements AuthHandler
{
    /**
     * Eight discount type names, with code and automatic variants of App, Basic, Bxgy and
     * FreeShipping; the head of both productMediaTables and bulkTables.
     */
    public final static String[] discountAppTypes = new String[]
    {
        "DiscountsCodeApp", "DiscountsCodeBasic","DiscountsCodeBxgy",
        "DiscountsCodeFreeShipping", 
        "DiscountsAutomaticApp","DiscountsAutomaticBasic", "DiscountsAutomaticBxgy",
        "DiscountsAutomaticFreeShipping"
    };

    /**
     * Return-related table names; bulkTables includes them.
     */
    public final static String[] returnTypes = new String[]
    {
        "Returns", "ReturnLineItems", "ReturnLineItemsUnverified", "ReverseFulfillmentOrders",
        "ReturnExchangeLineItems"
    };

    /**
     * Paired by index with discountCodeTables: the DiscountRedeemCodes expansion reads element i
     * of both arrays. Reordering or resizing only one of them gives tables the wrong GraphQL type
     * or an index error.
     */
    private final static String[] discountCodeTypes = new String[]
    {
        "DiscountCodeApp", "DiscountCodeBasic", "DiscountCodeBxgy", "DiscountCodeFreeShipping"
    };

    /**
     * Table names produced from DiscountRedeemCodes, one per entry of discountCodeTypes and in the
     * same order.
     */
    public final static String[] discountCodeTables = new String[]
    {
        "DiscountAppCodes", "DiscountBasicCodes", "DiscountBxgyCodes", "DiscountFreeShippingCodes"
    };

    /**
     * validateCustomFields checks these tables for the custom fields setting.
     */
    public final static String[] productTables = new String[]
    {
        "Products", "ProductVariants"
    };

    public final static String[] segmentFilterTables = new String[]
    {
        "SegmentFilterParameters"
    };

    public final static String[] discountTables = new String[]
    {
        "Discounts"
    };

    public final static String[] resourceTables = new String[]
    {
        "DraftOrders", "Orders", "Products", "ProductVariants", "InventoryItems", "Customers",
        "Collections", "Companies", "FulfillmentOrders", "TenderTransactions", "Locations"
    };

    public final static String[] orderTables = new String[]
    {
        "Orders", "DraftOrders"
    };

    /**
     * Static fields are initialized in source order, so every array passed to concatArrays here
     * and in bulkTables must be declared above. The result holds the eight discount types followed
     * by "ProductMediaImages".
     */
    public final static String[] productMediaTables = BulkApiUtils.concatArrays(discountAppTypes,
        new String[]
        {
            "ProductMediaImages"
        });

    /**
     * Combines the discount types, the four discount code tables, the return tables and the
     * literal names listed below.
     */
    public final static String[] bulkTables = BulkApiUtils.concatArrays(discountAppTypes,
        discountCodeTables, returnTypes,
        new String[]
        {
            "AbandonedCheckouts", "ArticleCommentEvents", "ArticleEvents", "Articles", "ArticleComments",
            "BlogEvents", "Blogs",
            "Catalogs", "Collections", "Companies", "CompanyContactRoleAssignments", "CompanyLocations",
            "CompanyLocationStaffMemberAssignments", "CustomerEvents", "Customers", "DiscountEvents",
            "Disputes", "DraftOrderEvents", "DraftOrders", "Events", "Files", "Fulfillments", "FulfillmentOrders", "FulfillmentOrderLineItems",
            "GiftCards", "InventoryItems", "InventoryItemInventoryLevelScheduledChanges", "Locations", "MarketingEvents", "Menus",
            "Metafields", "MetaObjects",  "OrderEvents", "Orders",  "OrderLineItems", "PageEvents", "Pages",
            "ProductEvents", "Products", "ProductVariantEvents", "ProductVariants", "ReturnReasonDefinitions",
            "Segments", "SellingPlanGroups", "ShopifyPaymentsAccountDisputes", "ShopifyPaymentsAccountPayouts",
            "TenderTransactions", "UrlRedirects", "MarketingActivities"
        });

    /**
     * True when the table is one that process() generates: an internal model or one of its
     * variants.
     */
    public static boolean isGeneratedTable(ConnectionSettings connection, String tableName)
        throws ProtocolException
    {
        // Reloads the internal models and rebuilds their variants on every call instead of caching
        // them. Each base name and every variant name is compared without regard to case, and the
        // first match returns true.
        try
        {
            for (TableMetadata.TableMetadataBuilder builder : ModelLoader.loadModels("_Internal_%.rsd", connection))
            {
                String name = builder.build().getName();
                if (StringUtil.equalsIgnoreCase(name, tableName))
                    return true;
                // The base table name is checked before its variants. For example, "orderevents"
                // matches the OrderEvents variant built from the Events model.
                for (TableMetadata.TableMetadataBuilder variant : buildTableVariants(connection, name, builder))
                    if (StringUtil.equalsIgnoreCase(variant.build().getName(), tableName))
                        return true;
            }
            return false;
        }
        catch (ProtocolException e)
        {
            // This clause comes before the BaseException clause, so a ProtocolException leaves
            // unchanged. Any other BaseException goes through ExceptionFactory.wrap instead.
            throw e;
        }
        catch (BaseException e)
        {
            throw ExceptionFactory.wrap(e);
        }
    }

    /**
     * Returns whether custom fields apply to this table, and fails when they would be combined
     * with the bulk API.
     */
    public static boolean validateCustomFields(ConnectionSettings connection, String tableName)
        throws BaseException
    {
        // The result is true only when IncludeCustomFields is on and the table is Products or
        // ProductVariants. For example, IncludeCustomFields on with table "Orders" gives false,
        // and no error is raised even if UseBulkApi is on.
        boolean customFieldsSupported = connection.getBoolean("IncludeCustomFields",
            false) && StringUtil.arrayContains(productTables, tableName, true);
        // The bulk API conflict is checked only after custom fields are known to apply. A table
        // outside productTables never throws here.
        if (customFieldsSupported && connection.getBoolean("UseBulkApi", false))
            throw ErrorFactory2.createError(
                "The Bulk API cannot be used with IncludeCustomFields enabled. Set either 'IncludeCustomFields' or 'UseBulkAPI' to false.");
        return customFieldsSupported;
    }

    @Override
    public void process(ExecutionContext context)
        throws BaseException
    {
        // The connection settings are stored in the context under the key "connection". Both flags
        // are read once, before the loop, and shared by every table.
        ConnectionSettings connection = (ConnectionSettings)context.getObject("connection");
        boolean isEnablePlusData = connection.getBoolean("EnableShopifyPlus", false);
        boolean isBulkApi = connection.getBoolean("UseBulkApi", false);
        for (TableMetadata.TableMetadataBuilder builder : ModelLoader.loadModels("_Internal_%.rsd", connection))
        {
            // Expand internal tables (Events, TaxLines, etc.) into their variants
            ArrayList<TableMetadata.TableMetadataBuilder> variants = buildTableVariants(connection,
                builder.build().getName(), builder);
            // A model with no expansion is registered as itself. A model that does expand is
            // replaced by its variants, and the base table is not added.
            if (variants.size() == 0)
                variants.add(builder);
            for (TableMetadata.TableMetadataBuilder variant : variants)
            {
                // A null result means filterTable dropped the table, so it is not registered.
                TableMetadata table = filterTable(connection, variant, isEnablePlusData, isBulkApi);
                if (table != null)
                    ModelLoader.addTable(table, context);
            }
        }
    }

    /**
     * Checks run in a fixed order, and the first check that decides ends the method. A hidden
     * table is always kept. A table flagged as Plus-only is kept when Plus data is off. Without
     * the bulk API, every table is kept. With it, a table is kept if it has a bulk query path,
     * dropped if it is a localization country table, and otherwise kept only when at least one
     * edge-node possible path remains.
     */
    private TableMetadata filterTable(ConnectionSettings connection, TableMetadata.TableMetadataBuilder builder,
        boolean isEnablePlusData, boolean isBulkApi)
        throws BaseException
    {
        TableMetadata table = builder.build();
        // Tables marked as hidden are kept without further checks.
        if (StringUtil.toBoolean(table.getProperty("IsHidden"), false))
            return table;
        // Log Shopify Plus tables when 'EnableShopifyPlus' is disabled.
        if (!isEnablePlusData && StringUtil.toBoolean(table.getProperty(StringUtil.normalize("other:isShopifyPlus")), false))
        {
            // This check comes before every bulk API check, so a flagged table leaves here without
            // any path filtering.
            connection.log(2, LogCategory.SCHEMA, StringUtil.format(
                "Skipped [{0}] table. Data cannot be retrieved when EnableShopifyPlus is disabled.", 
                table.getName()));
            return table;
        }
        // Filter tables based on 'UseBulkApi' flag.
        if (!isBulkApi)
            return table;
        // Tables with a bulk query path can be retrieved with the Bulk API.
        if (!StringUtil.isEmpty(table.getProperty(StringUtil.normalize("other:bulkQueryXPath"))))
            return table;
        // This runs only when the bulk API is on and the table has no bulkQueryXPath.
        if (BulkApiUtils.isLocalizationCountry(table.getName()))
        {
            connection.log(2, LogCategory.SCHEMA, StringUtil.format(
                "Skipped [{0}] table. Data cannot be retrieved when UseBulkAPI is enabled.", table.getName()));
            return null;
        }
        // Keep only possible paths that point to paginated edge nodes.
        String possiblePaths = StringUtil.normalize("other:possiblePaths");
        // The "other:" property keys are normalized both when they are read and when
        // addTableVariant writes them, so the lookup finds values set on variants.
        JsonObject paths = JsonParser.parseJsonPath(table.getProperty(possiblePaths));
        JsonWriter possiblePathsWriter = new JsonWriter();
        // The rewritten paths are written compactly with single quotes, the same style the helper
        // methods below use for these properties.
        possiblePathsWriter.setPrettyPrint(false);
        possiblePathsWriter.setQuoteChar('\'');
        // Each kept entry is rewritten so its key becomes a path. For example, a key "CreatedAt"
        // with path "/events/edges/node" becomes "/json/CreatedAt", and a key "a.b" becomes
        // "/json/a/b".
        for (String key : paths.keys())
        {
            String path = paths.get(key);
            if (isEdgeNodePath(path))
                possiblePathsWriter.put("/json/" + StringUtil.replace(key, ".", "/"),
                    path, JsonFormat.STRING);
        }
        // If no possible paths remain, filter the table.
        String filteredPaths = possiblePathsWriter.toString();
        // The filtered paths are written back into the builder itself, replacing the original
        // value. The table built on the next line therefore carries only the kept paths.
        builder.setProperty(possiblePaths, filteredPaths);
        if (!StringUtil.isEmpty(filteredPaths))
            return builder.build();
        connection.log(2, LogCategory.SCHEMA, StringUtil.format(
            "Skipped [{0}] table. Data cannot be retrieved when UseBulkAPI is enabled.", table.getName()));
        return null;
    }

    /**
     * Picks the expansion by the internal table name, compared without regard to case. The list
     * comes back empty for any name not matched below, and process() then falls back to the base
     * table. Each variant is a clone of the builder, so the base builder and the variants never
     * share property changes.
     */
    private static ArrayList<TableMetadata.TableMetadataBuilder> buildTableVariants(ConnectionSettings connection,
        String tableName, TableMetadata.TableMetadataBuilder builder)
    {
        ArrayList<TableMetadata.TableMetadataBuilder> result = new ArrayList<TableMetadata.TableMetadataBuilder>();
        if (StringUtil.equalsIgnoreCase(tableName, "Events"))
        {
            // This plain "Events" variant sets possible paths and cursor pagination but no
            // bulkQueryXPath. Under the bulk API it therefore goes through filterTable's edge-path
            // check, which "/events/edges/node" passes. The other event tables carry a
            // bulkQueryXPath and are always kept in bulk mode.
            addTableVariant(result, builder, "Events", "other:possiblePaths",
                "{'path':'/events/edges/node','CreatedAt':{'path':'/events/edges/node'}}",
                "other:paginationObjects",
                buildPaginationObjects(new String[]
                {
                    "events"
                }, new String[]
                {
                    "Event"
                }), "IsInsertable", "false", "IsUpdateable", "false", "IsDeletable", "false").setDescription(
                "Retrieves a list of events associated with the shop.");
            addTableVariant(result, builder, "ArticleEvents", "other:bulkQueryXPath",
                "/articles/edges/node/events/edges/node", "IsInsertable", "false",
                "IsUpdateable", "false", "IsDeletable", "false");
            addTableVariant(result, builder, "BlogEvents", "other:bulkQueryXPath",
                "/blogs/edges/node/events/edges/node", "IsInsertable", "false", "IsUpdateable", "false",
                "IsDeletable", "false");
            addTableVariant(result, builder, "ArticleCommentEvents", "other:bulkQueryXPath",
                "/articles/edges/node/comments/edges/node/events/edges/node", "IsInsertable", "false", "IsUpdateable",
                "false", "IsDeletable", "false");
            addTableVariant(result, builder, "PageEvents", "other:bulkQueryXPath",
                "/pages/edges/node/events/edges/node", "IsInsertable", "false", "IsUpdateable", "false",
                "IsDeletable", "false");
            addTableVariant(result, builder, "ProductEvents", "other:bulkQueryXPath",
                "/products/edges/node/events/edges/node", "IsInsertable", "false", "IsUpdateable", "false",
                "IsDeletable", "false");
            addTableVariant(result, builder, "ProductVariantEvents", "other:bulkQueryXPath",
                "/productVariants/edges/node/events/edges/node", "IsInsertable", "false", "IsUpdateable",
                "false", "IsDeletable", "false");
            // CompanyEvents also sets "other:extends" and "rsb:filename". Only keys whose
            // normalized form starts with "other:" are normalized, so "rsb:filename" is stored
            // exactly as written.
            addTableVariant(result, builder, "CompanyEvents", "other:extends",
                "_Internal_Events.rsd", "rsb:filename", "_Model_CompanyEvents.rsd",
                "other:bulkQueryXPath", "/companies/edges/node/events/edges/node", "IsInsertable", "false",
                "IsUpdateable", "false", "IsDeletable", "false");
            addTableVariant(result, builder, "CustomerEvents", "other:bulkQueryXPath",
                "/customers/edges/node/events/edges/node", "IsInsertable", "false", "IsUpdateable", "false",
                "IsDeletable", "false");
            addTableVariant(result, builder, "DiscountEvents", "other:bulkQueryXPath",
                "/discountNodes/edges/node/events/edges/node", "IsInsertable", "false", "IsUpdateable",
                "false", "IsDeletable", "false");
            addTableVariant(result, builder, "DraftOrderEvents", "other:bulkQueryXPath",
                "/draftOrders/edges/node/events/edges/node", "IsInsertable", "false", "IsUpdateable",
                "false", "IsDeletable", "false");
            addTableVariant(result, builder, "OrderEvents", "other:bulkQueryXPath",
                "/orders/edges/node/events/edges/node", "IsInsertable", "false", "IsUpdateable", "false",
                "IsDeletable", "false");
        }
        else if (StringUtil.equalsIgnoreCase(tableName, "TaxLines"))
        {
            // Each tax line possible path takes the form {'ResourceId':{'path':'/nodes/... on
            // X/taxLines'}}. For example, the Order variant uses '/nodes/... on Order/taxLines'.
            addTableVariant(result, builder, "DraftOrderLineItemTaxLines", "other:possiblePaths",
                buildPossiblePath(connection, buildNodePath("DraftOrderLineItem", "taxLines", false, null),
                "ResourceId"), "other:bulkQueryXPath", "/draftOrders/edges/node/lineItems/edges/node/taxLines",
                "IsInsertable", "false", "IsUpdateable", "false", "IsDeletable", "false");
            addTableVariant(result, builder, "DraftOrderTaxLines", "other:possiblePaths",
                buildPossiblePath(connection, buildNodePath("DraftOrder", "taxLines", false, null),
                "ResourceId"), "other:bulkQueryXPath", "/draftOrders/edges/node/taxLines",
                "IsInsertable", "false", "IsUpdateable", "false", "IsDeletable", "false");
            addTableVariant(result, builder, "OrderTaxLines", "other:possiblePaths",
                buildPossiblePath(connection, buildNodePath("Order", "taxLines", false, null),
                "ResourceId"), "other:bulkQueryXPath", "/orders/edges/node/taxLines", "IsInsertable", "false",
                "IsUpdateable", "false", "IsDeletable", "false");
            // Unlike its siblings, this variant has no bulkQueryXPath. Its only path contains
            // "nodes/", so under the bulk API isEdgeNodePath rejects it and filterTable drops the
            // table.
            addTableVariant(result, builder, "FulfillmentLineItemTaxLines", "other:possiblePaths",
                buildPossiblePath(connection, buildNodePath("LineItem", "taxLines", false, null),
                "ResourceId"), "IsInsertable", "false", "IsUpdateable", "false", "IsDeletable",
                "false");
            addTableVariant(result, builder, "AbandonedCheckoutTaxLines", "other:possiblePaths",
                buildPossiblePath(connection, buildNodePath("AbandonedCheckout", "taxLines", false, null),
                "ResourceId"), "other:bulkQueryXPath", "/abandonedCheckouts/edges/node/taxLines", "IsInsertable", "false",
                "IsUpdateable", "false", "IsDeletable", "false");
            addTableVariant(result, builder, "OrderLineItemTaxLines", "other:possiblePaths",
                buildPossiblePath(connection, buildNodePath("LineItem", "taxLines", false, null),
                "ResourceId"), "other:bulkQueryXPath",
                "/orders/edges/node/lineItems/edges/node/taxLines", "IsInsertable", "false", "IsUpdateable",
                "false", "IsDeletable", "false");
        }
        else if (StringUtil.equalsIgnoreCase(tableName, "LineItems"))
        {
            // Adds one paginated connection, nonFulfillableLineItems of type LineItem. It has a
            // bulkQueryXPath, so bulk mode keeps it without path filtering.
            addTableVariant(result, builder, "OrderNonFulfillableLineItems", "other:paginationObjects",
                buildPaginationObjects(new String[]
                {
                    "nonFulfillableLineItems"
                }, new String[]
                {
                    "LineItem"
                }), "other:possiblePaths",
                buildPossiblePath(connection,"{'path':'/order/nonFulfillableLineItems/edges/node'}", "ResourceId"),
                "other:bulkQueryXPath", "/orders/edges/node/nonFulfillableLineItems/edges/node",
                "IsInsertable", "false", "IsUpdateable", "false", "IsDeletable", "false");
        }
        else if (StringUtil.equalsIgnoreCase(tableName, "LineItemDuties"))
        {
            // These variants set only the bulk path and the read-only flags. Everything else comes
            // from the cloned LineItemDuties model.
            addTableVariant(result, builder, "OrderLineItemDuties", "other:bulkQueryXPath",
                "/orders/edges/node/lineItems/edges/node/duties", "IsInsertable", "false", "IsUpdateable",
                "false", "IsDeletable", "false");
            addTableVariant(result, builder, "OrderNonFulfillableLineItemDuties", "other:bulkQueryXPath",
                "/orders/edges/node/nonFulfillableLineItems/edges/node/duties", "IsInsertable", "false",
                "IsUpdateable", "false", "IsDeletable", "false");            
        }
        else if (StringUtil.equalsIgnoreCase("CustomAttributes", tableName))
        {
            addTableVariant(result, builder, "OrderCustomAttributes", "other:possiblePaths",
                buildPossiblePath(connection, buildNodePath("Order", "customAttributes", false, null),
                "ResourceId"), "other:bulkQueryXPath", "/orders/edges/node/customAttributes", "IsInsertable", "false",
                "IsUpdateable", "false", "IsDeletable", "false");
            addTableVariant(result, builder, "DraftOrderCustomAttributes", "other:possiblePaths",
                buildPossiblePath(connection, buildNodePath("DraftOrder", "customAttributes", false, null),
                "ResourceId"), "other:bulkQueryXPath", "/draftOrders/edges/node/customAttributes", "IsInsertable",
                "false", "IsUpdateable", "false", "IsDeletable", "false");
            addTableVariant(result, builder, "OrderLineItemCustomAttributes", "other:possiblePaths",
                buildPossiblePath(connection, buildNodePath("LineItem", "customAttributes", false, null),
                "ResourceId"), "other:bulkQueryXPath", "/orders/edges/node/lineItems/edges/node/customAttributes", "IsInsertable",
                "false", "IsUpdateable", "false", "IsDeletable", "false");
            // The draft order line item variant reads customAttributesV2, both in its node path
            // and in its bulk path. The other variants read customAttributes.
            addTableVariant(result, builder, "DraftOrderLineItemCustomAttributes", "other:possiblePaths",
                buildPossiblePath(connection, buildNodePath("DraftOrderLineItem", "customAttributesV2", false, null),
                "ResourceId"), "other:bulkQueryXPath",
                "/draftOrders/edges/node/lineItems/edges/node/customAttributesV2", "IsInsertable", "false",
                "IsUpdateable", "false", "IsDeletable", "false");
            addTableVariant(result, builder, "AbandonedCheckoutCustomAttributes", "other:possiblePaths",
                buildPossiblePath(connection, buildNodePath("AbandonedCheckout", "customAttributes", false, null),
                "ResourceId"), "other:bulkQueryXPath",
                "/abandonedCheckouts/edges/node/customAttributes", "IsInsertable", "false", "IsUpdateable", "false",
                "IsDeletable", "false");
        }
        else if (StringUtil.equalsIgnoreCase("FulfillmentOrderLocationForMoveLineItems", tableName))
        {
            // Two nested paginated connections are declared in order: locationsForMove, then
            // availableLineItems. The possible paths key on FulfillmentOrderId and also carry a
            // LocationId entry.
            addTableVariant(result, builder, "FulfillmentOrderLocationForMoveAvailableLineItems",
                "other:possiblePaths", buildPossiblePath(connection,
                "{'path':'/nodes/... on FulfillmentOrder/locationsForMove/edges/node/availableLineItems/edges/node','LocationId':{'path':'/nodes/... on FulfillmentOrder/locationsForMove/edges/node/availableLineItems/edges/node'}}",
                "FulfillmentOrderId"), "other:paginationObjects", buildPaginationObjects(new String[]
                {
                    "locationsForMove", "availableLineItems"
                }, new String[]
                {
                    "FulfillmentOrderLocationForMove", "FulfillmentOrderLineItem"
                }), "IsInsertable", "false", "IsUpdateable", "false", "IsDeletable", "false");
            addTableVariant(result, builder, "FulfillmentOrderLocationForMoveUnavailableLineItems",
                "other:possiblePaths",  buildPossiblePath(connection,
                "{'path':'/nodes/... on FulfillmentOrder/locationsForMove/edges/node/unavailableLineItems/edges/node','LocationId':{'path':'/nodes/... on FulfillmentOrder/locationsForMove/edges/node/unavailableLineItems/edges/node'}}",
                "FulfillmentOrderId"), "other:paginationObjects",
                buildPaginationObjects(new String[]
                {
                    "locationsForMove", "unavailableLineItems"
                }, new String[]
                {
                    "FulfillmentOrderLocationForMove", "FulfillmentOrderLineItem"
                }), "IsInsertable", "false", "IsUpdateable", "false", "IsDeletable", "false");
        }
        else if (StringUtil.equalsIgnoreCase("SalesAgreements", tableName))
        {
            // types and tableNames are parallel arrays of equal length. Element i of types becomes
            // the GraphQL type, and the fragment filter, of table i.
            String[] types = new String[]
            {
                "OrderAgreement", "OrderEditAgreement", "RefundAgreement"
            };
            String[] tableNames = new String[]
            {
                "OrderAgreements", "OrderEditAgreements", "OrderRefundAgreements"
            };
            // For example, i = 2 gives table OrderRefundAgreements with graphqlType
            // RefundAgreement. Its possible path is {'OrderId':{'path':'/nodes/... on
            // Order/agreements/edges/node/... on RefundAgreement'}}.
            for (int i = 0; i < types.length; i++)
                addTableVariant(result, builder, tableNames[i], "other:possiblePaths",
                    buildPossiblePath(connection, buildNodePath("Order","agreements",true, types[i]),
                    "OrderId"), "other:bulkQueryXPath",
                    "orders/edges/node/agreements/edges/node/... on " + types[i],
                    "other:graphqlType", types[i], "IsInsertable", "false", "IsUpdateable", "false",
                    "IsDeletable", "false");
        }
        else if (StringUtil.equalsIgnoreCase("SalesAgreementSales", tableName))
        {
            // Three agreement types times eight sale types yield 24 tables. Each sale type becomes
            // the graphqlType.
            String[] agreementTypes = new String[]
            {
                "OrderAgreement", "OrderEditAgreement", "RefundAgreement"
            };
            String[] tableNames = new String[]
            {
                "OrderAgreement", "OrderEditAgreement", "OrderRefundAgreement"
            };
            String[] saleTypes = new String[]
            {
                "AdditionalFeeSale", "AdjustmentSale", "DutySale", "GiftCardSale", "ProductSale",
                "ShippingLineSale", "TipSale", "UnknownSale"
            };
            // Each name is the agreement prefix plus the sale type plus "s". For example,
            // "OrderRefundAgreement" + "ProductSale" + "s" gives OrderRefundAgreementProductSales.
            // These paths end in "... on <sale type>" and no bulkQueryXPath is set, so with the
            // bulk API on filterTable drops all of them.
            for (int i = 0; i < agreementTypes.length; i++)
                for (String saleType : saleTypes)
                    addTableVariant(result, builder, tableNames[i] + saleType + "s", "other:possiblePaths",
                        buildPossiblePath(connection,  "{'path':'/order/agreements/edges/node/... on " + agreementTypes[i] + "/sales/edges/node/... on " + saleType + "'}",
                        "OrderId"), "other:graphqlType", saleType, "IsInsertable", "false", "IsUpdateable", 
                        "false", "IsDeletable", "false");
        }
        else if (StringUtil.equalsIgnoreCase("StoreCreditAccountTransaction", tableName)) {
            // The variable type is reassigned before each of the four variants, and every string
            // using it is built at call time. Each block therefore has to keep its assignment
            // directly above its call.
            String type = "StoreCreditAccountCreditTransaction";
            // Only the credit and debit variants are insertable. The mutation name and the
            // mutation argument signature are stored under the insert option keys from
            // GraphQlArguments.
            TableMetadata.TableMetadataBuilder creditVariant = addTableVariant(result, builder, type + "s", "other:graphqlType", type, "other:possiblePaths", 
                "{'CustomerStoreCreditAccountId':{'path':'/node/... on StoreCreditAccount/transactions/edges/node/... on " + type + "'},'Id':{'path':'/nodes/... on " + type + "'}}", 
                "other:bulkQueryXPath", "/customers/edges/node/storeCreditAccounts/edges/node/transactions/edges/node/... on " + type,
                GraphQlArguments.getOptionKey(MutationType.INSERT, GraphQlArguments.OptionKey.NAME), "storeCreditAccountCredit",
                GraphQlArguments.getOptionKey(MutationType.INSERT, GraphQlArguments.OptionKey.CONFIG), "id:ID!,creditInput:StoreCreditAccountCreditInput!",
                "IsInsertable", "true", "IsUpdateable", "false", "IsDeletable", "false");
            creditVariant.setDescription("Credit transactions which increase the store credit account balance.");
            creditVariant.setProperty("info:methods", "get,post");
            creditVariant.setType("TABLE");
            type = "StoreCreditAccountDebitTransaction";
            TableMetadata.TableMetadataBuilder debitVariant = addTableVariant(result, builder, type + "s", "other:graphqlType", type, "other:possiblePaths", 
                "{'CustomerStoreCreditAccountId':{'path':'/node/... on StoreCreditAccount/transactions/edges/node/... on " + type + "'},'Id':{'path':'/nodes/... on " + type + "'}}", 
                "other:bulkQueryXPath", "/customers/edges/node/storeCreditAccounts/edges/node/transactions/edges/node/... on " + type,
                GraphQlArguments.getOptionKey(MutationType.INSERT, GraphQlArguments.OptionKey.NAME), "storeCreditAccountDebit",
                GraphQlArguments.getOptionKey(MutationType.INSERT, GraphQlArguments.OptionKey.CONFIG), "id:ID!,debitInput:StoreCreditAccountDebitInput!",
                "IsInsertable", "true", "IsUpdateable", "false", "IsDeletable", "false");
            debitVariant.setDescription("Debit transactions which decrease the store credit account balance.");
            debitVariant.setProperty("info:methods", "get,post");
            debitVariant.setType("TABLE");
            type = "StoreCreditAccountDebitRevertTransaction";
            // The debit revert variant is read-only. Like credit and debit, it can resolve rows by
            // Id through a '/nodes/... on' path.
            addTableVariant(result, builder, type + "s", "other:graphqlType", type, "other:possiblePaths", 
                "{'CustomerStoreCreditAccountId':{'path':'/node/... on StoreCreditAccount/transactions/edges/node/... on " + type + "'},'Id':{'path':'/nodes/... on " + type + "'}}", 
                "other:bulkQueryXPath", "/customers/edges/node/storeCreditAccounts/edges/node/transactions/edges/node/... on " + type,
                "IsInsertable", "false", "IsUpdateable", "false", "IsDeletable", "false").setDescription("Debit revert transactions created when a store credit account debit transaction is reverted.");
            // The expiration variant has only the CustomerStoreCreditAccountId path and no Id
            // path.
            type = "StoreCreditAccountExpirationTransaction";
            addTableVariant(result, builder, type + "s", "other:graphqlType", type, "other:possiblePaths", 
                "{'CustomerStoreCreditAccountId':{'path':'/node/... on StoreCreditAccount/transactions/edges/node/... on " + type + "'}}", 
                "other:bulkQueryXPath", "/customers/edges/node/storeCreditAccounts/edges/node/transactions/edges/node/... on " + type,
                "IsInsertable", "false", "IsUpdateable", "false", "IsDeletable", "false").setDescription("Expiration transactions created when a store credit account credit transaction expires.");
        }
        else if (StringUtil.equalsIgnoreCase("DiscountRedeemCodes", tableName))
        {
            // Element i of discountCodeTypes selects the code type and element i of
            // discountCodeTables names the table. For example, i = 0 gives DiscountAppCodes from
            // DiscountCodeApp. No read-only flags are set here, so those come from the cloned
            // model.
            for (int i = 0; i < discountCodeTypes.length; i++)
            {
                String path = "'path':'/node/... on DiscountCodeNode/codeDiscount/... on " + discountCodeTypes[i] + "/codes/edges/node'";
                // Wraps the same path fragment, as built, under the DiscountId, Id and
                // AsyncUsageCount keys.
                String possiblePaths = "{'DiscountId':{" + path + ",'Id':{" + path + "},'AsyncUsageCount':{" + path + "}}}";
                String xpath = "/discountNodes/edges/node/discount/... on " + discountCodeTypes[i] + "/codes/edges/node";
                addTableVariant(result, builder, discountCodeTables[i], "other:possiblePaths", possiblePaths, "other:bulkQueryXPath", xpath);
            }
        }
        return result;
    }

    /**
     * Builds a single path object. For example, ("Order", "agreements", true, "RefundAgreement")
     * gives {'path':'/nodes/... on Order/agreements/edges/node/... on RefundAgreement'}, and
     * ("Order", "taxLines", false, null) gives {'path':'/nodes/... on Order/taxLines'}. A null
     * subSuffix adds no fragment.
     */
    public static String buildNodePath(String prefix, String suffix, boolean isEdges, String subSuffix)
    {
        return "{'path':'/nodes/... on " + prefix + "/" + suffix + (isEdges ? "/edges/node" : "") +
            ((subSuffix != null) ? "/... on " + subSuffix : "") + "'}";
    }

    /**
     * Nests path under the given key. For example, path {'path':'x'} with name "ResourceId" gives
     * {'ResourceId':{'path':'x'}}. The connection argument does not affect the result, and neither
     * input is escaped.
     */
    public static String buildPossiblePath(ConnectionSettings connection, String path, String name)
    {
        return "{'" + name + "':" + path + "}";
    }

    /**
     * paths and typeNames are read in parallel, so typeNames must have at least as many entries as
     * paths. An empty paths array yields "{}".
     */
    public static String buildPaginationObjects(String[] paths, String[] typeNames)
    {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < paths.length; i++)
        {
            if (i > 0)
                sb.append(",");
            // Each entry describes cursor pagination: the page size goes in "first" and the cursor
            // in "after". For example, paths {"events"} with typeNames {"Event"} declares edges as
            // [EventEdge!]!, nodes as [Event!]! and pageInfo as PageInfo!.
            sb.append("'").append(paths[i])
                .append("':{'pageSizeArgumentPath':'first','pageSizeArgumentType':'Int','cursorPath':'after','cursorType':'String','paginationType':'Cursor','isConnection':'True','fields':[{'name':'edges','type':'[")
                .append(typeNames[i]).append("Edge!]!'},{'name':'nodes','type':'[").append(typeNames[i])
                .append("!]!'},{'name':'pageInfo','type':'PageInfo!'}],'pageInfo':['endCursor','hasNextPage','hasPreviousPage','startCursor']}");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Clones the builder, renames the clone, applies the settings, appends the clone to result and
     * returns it. Callers can chain setDescription or set further properties on the returned
     * variant.
     */
    private static TableMetadata.TableMetadataBuilder addTableVariant(ArrayList<TableMetadata.TableMetadataBuilder> result,
        TableMetadata.TableMetadataBuilder builder, String name, String... settings)
    {
        TableMetadata.TableMetadataBuilder variant = (TableMetadata.TableMetadataBuilder)builder.clone();
        variant.setName(name);
        // Settings are key/value pairs
        for (int i = 0; i < settings.length; i += 2)
        {
            // settings holds alternating keys and values, so its length must be even. An odd count
            // makes settings[i + 1] throw ArrayIndexOutOfBoundsException on the last key.
            String setting = settings[i];
            String verifySetting = StringUtil.normalize(setting);
            // Keys whose normalized form starts with "other:" are stored normalized, matching the
            // normalized lookups in filterTable. Any other key, such as "IsInsertable", is stored
            // as given.
            if (StringUtil.startsWith(verifySetting, "other:"))
                variant.setProperty(verifySetting, settings[i + 1]);
            else
                variant.setProperty(setting, settings[i + 1]);
        }
        result.add(variant);
        return variant;
    }

    /**
     * Accepts only a single-level connection path. For example, "/events/edges/node" and
     * "/order/nonFulfillableLineItems/edges/node/" pass. "/nodes/... on Order/taxLines" and any
     * path containing "node/" fail, including nested edges such as
     * ".../edges/node/availableLineItems/edges/node".
     */
    private static boolean isEdgeNodePath(String path)
    {
        // Null becomes an empty string, which then fails the suffix test. The trailing slash is
        // trimmed first so a path ending in "/edges/node/" still matches.
        path = StringUtil.trimEnd(StringUtil.nullToEmpty(path), "/");
        return StringUtil.endsWith(path, "/edges/node", false) &&
            !StringUtil.contains(path, "node/", false) && !StringUtil.contains(path, "nodes/", false);
    }

    @Override
    public String getName()
    {
        return null;
    }
}
