/*
 * Works out which join rules a query on a child table needs to reach its parent rows, and sends
 * the query to the base or bulk planner. A static table maps each child table key to a JoinRule
 * that pairs a column of that table with a parent table and column. collectSpecs first adds
 * table-specific rules, then calls addBulkFilters (when UseBulkApi is on) or addFilterJoins, which
 * fall back to a copy of the registered rule. tryOptimizeOrder may then write an ORDER BY and
 * LIMIT into one of those rules. The session field is set by execute and read by collectSpecs, so
 * it is null until execute has run once.
 */
package VelviMex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ShopifyQueryPlanner extends QueryPlanner
{
	/**
	 * Keys come from StringUtils.toKey of the child table name. Several keys can share one
	 * JoinRule instance, so every reader copies the rule before adding it to a query's list.
	 */
	public static Hashtable<String, JoinRule> joinRules;

	/**
	 * Holds the session of the context most recently passed to execute; collectSpecs passes it to
	 * the count-query check and execute writes the ForceClientSideCount flag into it on retry.
	 */
	private ChainContext session;

	static
	{
		// all supported joins
		joinRules = new Hashtable<String, JoinRule>();
		// Each call maps every listed child table to one shared JoinRule instance. A query's joins
		// take a copy of it, so what tryOptimizeOrder sets there (orderClause) stays with that
		// query.
		registerJoin(new JoinRule("SegmentId", "Segments", "Id"), "CustomerSegmentMembers");
		registerJoin(new JoinRule("Type", "MetaobjectDefinitions", "Type"), "MetaObjects");
		// A query on ProductImages, for example, gets the rule (ProductId, Products, Id): its
		// ProductId column is paired with Products.Id.
		registerJoin(new JoinRule("ProductId", "Products", "Id"), "ProductImages", "ProductMediaImages", "ProductOptions", "ProductResourceFeedbacks", "PublicationProducts", "ProductOptionValues",
			"ProductBundleComponents", "ProductBundleComponentOptionSelections");
		registerJoin(new JoinRule("OrderId", "Orders", "Id"), "OrderRiskAssessments", "OrderShippingLines", "Fulfillments", "Refunds",
			"OrderDiscountApplications", "OrderAdditionalFees", "OrderAgreements", "OrderEditAgreements", "OrderRefundAgreements", "OrderAgreementAdditionalFeeSales", "OrderAgreementAdjustmentSales",
			"OrderAgreementDutySales", "OrderAgreementGiftCardSales", "OrderAgreementProductSales", "OrderAgreementShippingLineSales", "OrderAgreementTipSales", "OrderAgreementUnknownSales",
			"OrderEditAgreementAdditionalFeeSales", "OrderEditAgreementAdjustmentSales", "OrderEditAgreementDutySales", "OrderEditAgreementGiftCardSales", "OrderEditAgreementProductSales",
			"OrderEditAgreementShippingLineSales", "OrderEditAgreementTipSales", "OrderEditAgreementUnknownSales", "OrderRefundAgreementAdditionalFeeSales", "OrderRefundAgreementAdjustmentSales",
			"OrderRefundAgreementDutySales", "OrderRefundAgreementGiftCardSales", "OrderRefundAgreementProductSales", "OrderRefundAgreementShippingLineSales", "OrderRefundAgreementTipSales",
			"OrderRefundAgreementUnknownSales", "OrderShippingLineDiscountAllocations");
		registerJoin(new JoinRule("FulfillmentId", "Fulfillments", "Id"), "FulfillmentEvents", "FulfillmentTrackingInfo", "FulfillmentLineItems");
		registerJoin(new JoinRule("ArticleId", "Articles", "Id"), "ArticleComments");
		registerJoin(new JoinRule("DeliveryProfileId", "DeliveryProfiles", "Id"), "DeliveryProfileLocationGroupZones");
		registerJoin(new JoinRule("SellingPlanGroupId", "SellingPlanGroups", "Id"), "SellingPlanGroupSellingPlans");
		// DeliveryProfiles is registered a second time with a new instance, so
		// DeliveryProfileUnassignedLocations does not share the rule object used by
		// DeliveryProfileLocationGroupZones.
		registerJoin(new JoinRule("DeliveryProfileId", "DeliveryProfiles", "Id"), "DeliveryProfileUnassignedLocations");
		registerJoin(new JoinRule("CollectionId", "Collections", "Id"), "CollectionProducts", "CollectionRules");
		registerJoin(new JoinRule("DraftOrderId", "DraftOrders", "Id"), "DraftOrderLineItems");
		registerJoin(new JoinRule("OrderLineItemId", "OrderLineItems", "Id"), "OrderLineItemDiscountAllocations");
		registerJoin(new JoinRule("CompanyId", "Companies", "Id"), "CompanyLocations", "CompanyContacts", "CompanyContactRoles");
		registerJoin(new JoinRule("CompanyLocationId", "CompanyLocations", "Id"), "CompanyLocationStaffMemberAssignments");
		registerJoin(new JoinRule("CompanyContactId", "CompanyContacts", "Id"), "CompanyContactRoleAssignments");
		registerJoin(new JoinRule("InventoryItemId", "InventoryItems", "Id"), "InventoryItemCountryHarmonizedSystemCodes", "InventoryItemInventoryLevels");
		registerJoin(new JoinRule("InventoryLevelId", "InventoryItemInventoryLevels", "Id"), "InventoryItemInventoryLevelQuantities", "InventoryItemInventoryLevelScheduledChanges");
		registerJoin(new JoinRule("PublicationId", "Publications", "Id"), "PublicationCollections");
		registerJoin(new JoinRule("RefundId", "Refunds", "Id"), "RefundDuties", "RefundLineItems", "RefundLineItemDuties", "RefundTransactionFees", "RefundOrderAdjustments", "RefundShippingLines");
		// The event tables all use HostId, but each has its own parent table, so each needs a
		// separate rule.
		registerJoin(new JoinRule("HostId", "Companies", "Id"), "CompanyEvents");
		registerJoin(new JoinRule("HostId", "Customers", "Id"), "CustomerEvents");
		registerJoin(new JoinRule("HostId", "Discounts", "Id"), "DiscountEvents");
		registerJoin(new JoinRule("HostId", "DraftOrders", "Id"), "DraftOrderEvents");
		registerJoin(new JoinRule("HostId", "Orders", "Id"), "OrderEvents");
		registerJoin(new JoinRule("HostId", "Articles", "Id"), "ArticleEvents");
		registerJoin(new JoinRule("HostId", "Blogs", "Id"), "BlogEvents");
		registerJoin(new JoinRule("HostId", "ArticleComments", "Id"), "ArticleCommentEvents");
		registerJoin(new JoinRule("HostId", "Pages", "Id"), "PageEvents");
		registerJoin(new JoinRule("HostId", "Products", "Id"), "ProductEvents");
		registerJoin(new JoinRule("HostId", "ProductVariants", "Id"), "ProductVariantEvents");
		registerJoin(new JoinRule("LineItemId", "OrderLineItems", "Id"), "OrderLineItemDuties");
		registerJoin(new JoinRule("LineItemId", "OrderNonFulfillableLineItems", "Id"), "OrderNonFulfillableLineItemDuties");
		registerJoin(new JoinRule("ResourceId", "OrderLineItems", "Id"), "OrderLineItemTaxLines");
		registerJoin(new JoinRule("ResourceId", "AbandonedCheckouts", "Id"), "AbandonedCheckoutTaxLines", "AbandonedCheckoutCustomAttributes");
		registerJoin(new JoinRule("ResourceId", "DraftOrderLineItems", "Id"), "DraftOrderLineItemTaxLines", "DraftOrderLineItemCustomAttributes");
		registerJoin(new JoinRule("ResourceId", "DraftOrders", "Id"), "DraftOrderTaxLines", "DraftOrderCustomAttributes");
		registerJoin(new JoinRule("ResourceId", "Orders", "Id"), "OrderTaxLines", "OrderNonFulfillableLineItems", "OrderTransactions", "OrderCustomAttributes");
		registerJoin(new JoinRule("ResourceId", "Refunds", "Id"), "RefundTransactions");
		registerJoin(new JoinRule("ResourceId", "OrderLineItems", "Id"), "OrderLineItemCustomAttributes");
		// Unlike the other rules, this one pairs with the parent's LineItemId column instead of
		// Id.
		registerJoin(new JoinRule("ResourceId", "FulfillmentLineItems", "LineItemId"), "FulfillmentLineItemTaxLines");
		registerJoin(new JoinRule("ReverseFulfillmentOrderId", "ReverseFulfillmentOrders", "Id"), "ReverseFulfillmentOrderLineItems", "ReverseFulfillmentOrderDeliveries");
		registerJoin(new JoinRule("ReverseFulfillmentOrderDeliveryId", "ReverseFulfillmentOrderDeliveries", "Id"), "ReverseFulfillmentOrderDeliveryLineItems");
		registerJoin(new JoinRule("PriceListId", "PriceLists", "Id"), "PriceListPrices");
		registerJoin(new JoinRule("FulfillmentOrderId", "FulfillmentOrders", "Id"), "FulfillmentOrderLocationsForMove");
		registerJoin(new JoinRule("ShopifyPaymentsAccountBalanceTransactionId", "ShopifyPaymentsAccountBalanceTransactions", "Id"), "ShopifyPaymentsAccountBalanceTransactionAdjustmentsOrders");
		registerJoin(new JoinRule("CustomerId", "Customers", "Id"), "CustomerAddresses", "CustomerStoreCreditAccounts");
		registerJoin(new JoinRule("GiftCardId", "GiftCards", "Id"), "GiftCardTransactionsDebit", "GiftCardTransactionsCredit");
		registerJoin(new JoinRule("DefinitionId", "MetafieldDefinitions", "Id"), "MetafieldDefinitionConstraintValues");
		registerJoin(new JoinRule("CustomerStoreCreditAccountId", "CustomerStoreCreditAccounts", "Id"), "StoreCreditAccountCreditTransactions", "StoreCreditAccountDebitRevertTransactions", "StoreCreditAccountDebitTransactions",
			"StoreCreditAccountExpirationTransactions");
		registerJoin(new JoinRule("AppSubscriptionId", "AppSubscriptions", "Id"), "AppSubscriptionLineItemUsageRecords");
		registerJoin(new JoinRule("ThemeId", "Themes", "Id"), "ThemeFiles");
	}

	public ShopifyQueryPlanner(Connection2 connection, DbConnection dbConnection)
	{
		super(connection, dbConnection);

		// Sets the inherited enabled flag on every planner of this type.
		enabled = true;
	}

	/**
	 * The AddedSelfSearch entry in the session decides the route: when present, the bulk planner
	 * runs the query; otherwise the base planner does. If either fails and ErrorUtils says the
	 * root cause can be retried, it runs once more through the base planner with
	 * ForceClientSideCount set. Exceptions from that second attempt propagate.
	 */
	@Override
	public ExecutionOptions execute(QueryContext3 queryContext, BatchInfo batchInfo, int options) throws Exception
	{
		session = queryContext.getSession();
		try {
			if (session.get("AddedSelfSearch") != null)
			{
				return bulkPlanner.execute(queryContext, batchInfo, options);
			} else {
				return super.execute(queryContext, batchInfo, options);
			}
		} catch (Exception ex) {
			if (ErrorUtils.isRetryable(ErrorUtils.getRootCause(ex))) {
				session.put("ForceClientSideCount", true);
				// The retry always uses the base planner, even when the first attempt went through
				// the bulk planner.
				return super.execute(queryContext, batchInfo, options);
			} else
				throw ex;
		}
	}

	@Override
	public void onRequest(QueryRequest request) throws ProtocolException
	{
		super.onRequest(request);

		// The tracker runs over the request condition after the base handling; any exception it
		// throws is dropped, so the request is not stopped by it.
		try {
			ConditionTracker tracker = new ConditionTracker();
			tracker.process(request.getCondition());
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Builds the join rules for rootTable in four steps: table-specific leading rules, then bulk
	 * or filter joins, then a metrics record, then an optional pushdown of ORDER BY and LIMIT. A
	 * CustomerSegmentMembers query filtered on QueryId returns an empty list at once and skips the
	 * later steps.
	 */
	@Override
	public ArrayList<JoinRule> collectSpecs(JoinNode root, String schema, String path, String rootTable, String request) throws ProtocolException
	{
		ArrayList<JoinRule> specs = new ArrayList<JoinRule>();
		boolean useBulkApi = context.getBoolean("UseBulkApi", false);
		SelectFields selectFields = Names.getSelectFields(context, schema, path, rootTable, true, true);
		FieldCollector fields = Names.getPathFieldCollector((Connection2) context, schema, path, rootTable);

		// A rule with null table and column carries only a filter. Here it limits Name to the
		// eight listed values.
		if (StringUtils.equalsIgnoreCase("InventoryItemInventoryLevelQuantities", rootTable)) {
			specs.add(new JoinRule("Name", null, null, " WHERE Name IN ('available', 'committed', 'damaged', 'incoming', 'on_hand', 'quality_control', 'reserved', 'safety_stock')"));
		} else if (StringUtils.containsValue(new String[] { "AbandonmentProductsViewed", "AbandonmentProductsAddedToCart" }, rootTable, true)) {
			// The abandonment tables join AbandonedCheckouts only when neither
			// AbandonedCheckoutPayloadId nor AbandonmentId has an = or IN filter.
			if (!(hasFilterOn(request, "AbandonedCheckoutPayloadId", Operator.EQUAL, Operator.IN) || hasFilterOn(request, "AbandonmentId", Operator.EQUAL, Operator.IN)))
				specs.add(new JoinRule("AbandonedCheckoutPayloadId", "AbandonedCheckouts", "Id"));
		} else if (StringUtils.equalsIgnoreCase("AbandonedCheckoutLineItems", rootTable)) {
			if (!hasFilterOn(request, "ResourceId", Operator.EQUAL, Operator.IN))
				specs.add(new JoinRule("ResourceId", "AbandonedCheckouts", "Id"));
		} else if (StringUtils.equalsIgnoreCase("MetafieldDefinitions", rootTable)) {
			// With the bulk API this OwnerType filter is always added; without it, only when Id is
			// not filtered. buildInFilter returns null when the column lists no values, so the
			// rule then holds a null condition.
			if (useBulkApi || !hasFilterOn(request, "Id", Operator.EQUAL, Operator.IN))
				specs.add(new JoinRule("OwnerType", null, null, buildInFilter(fields, "OwnerType")));
		} else if (StringUtils.equalsIgnoreCase("MarketingEvents", rootTable) && !hasFilterOn(request, "Id", Operator.EQUAL, Operator.IN)) {
			// MarketingEvents gets an AppId = value filter only when a non-blank app id is
			// available and Id is not filtered.
			String appId = ShopifyApiHelper.getAppId(context);
			if (!StringUtils.isBlank(appId)) {
				Condition cond = new ArgumentKey(new ColumnRef("AppId"), Operator.EQUAL, new Literal(new Constant(DataType.STRING, appId)));
				specs.add(new JoinRule("AppId", null, null, cond));
			}
		} else if (StringUtils.equalsIgnoreCase("CustomerSegmentMembers", rootTable)) {
			if (hasFilterOn(request, "QueryId", Operator.EQUAL, Operator.IN))
				return specs;
		}

		// Without the bulk API, filter joins are added only when no count query is found for the
		// select list.
		if (useBulkApi)
			addBulkFilters(selectFields, fields, specs, rootTable, request);
		else if (BulkAwareQuery.findCountQuery(selectFields, fields, root, session) == null)
			addFilterJoins(fields, specs, root, rootTable, request);

		// The recorded count includes the table-specific rules from above.
		metrics.record(StringUtils.normalize(rootTable), specs.size());

		// The return value is not used. The call matters only because it may set orderClause on
		// one of the rules in specs.
		tryOptimizeOrder(root, specs, true);
		return specs;
	}

	/**
	 * Adds the join rules used when the bulk API is off. For Metafields it builds one rule across
	 * all requested owner tables and returns, which skips the registered-rule lookup. The other
	 * cases add their rule and then fall through to the registered lookup at the end.
	 */
	private void addFilterJoins(FieldCollector fields, ArrayList<JoinRule> specs, JoinNode root, String rootTable, String request) throws ProtocolException
	{
		if (StringUtils.equalsIgnoreCase("Metafields", rootTable)) {
			if (!hasFilterOn(request, "Id", Operator.EQUAL, Operator.IN) && !hasFilterOn(request, "OwnerId", Operator.EQUAL, Operator.IN)) // make sure able to get OwnerResource
			{
				// The OwnerResource filter is required here because its values name the owner
				// tables that the OwnerId join must reach.
				FieldDefinition fd = findOwnerRecord(request, "OwnerResource", Operator.EQUAL, Operator.IN);
				if (fd != null) {
					List<String> ownerResources = StringUtils.toList(fd.getValues());
					// A null value list means the filter used the = form, where the definition's
					// name holds the single owner resource.
					if (ownerResources == null) {
						String ownerResource = fd.getName(); //[OwnerResource] = 'a' (second format (=))
						ownerResources = new ArrayList<String>();
						ownerResources.add(ownerResource);
					}

					String[] sourceTables = new String[ownerResources.size()];
					String ownerResource;
					boolean allOwnerUpdatedIdExists = true;

					try {
						// The flag starts true only when the root table has an OwnerUpdatedAt
						// column. The loop then clears it if any owner has a blank OwnerUpdatedAt
						// path. For example, with owners A and B both resolving a path it stays
						// true; if B has none it becomes false.
						allOwnerUpdatedIdExists = Names.findColumn(root.getTable(), "OwnerUpdatedAt", null) != null;
					} catch (Exception e) {
						// Column lookup failures are rethrown through ExceptionFactory.wrap so
						// that planning stops.
						throw ExceptionFactory.wrap(e);
					}

					for (int i = 0; i < sourceTables.length; i++) {
						ownerResource = ownerResources.get(i);
						sourceTables[i] = OwnerResourceRewriter.resolveSourceTable(context, fields, ownerResource, OwnerResourceRewriter.OwnerPathType.SOURCE_TABLE);

						allOwnerUpdatedIdExists &= !StringUtils.isBlank(OwnerResourceRewriter.resolveSourceTable(context, fields, ownerResource, OwnerResourceRewriter.OwnerPathType.OWNER_UPDATED_AT_FIELD_PATH));
					}

					// try getting OwnerUpdatedAt - this field must exist on all owners
					JoinRule spec = new JoinRule("OwnerId", sourceTables, "Id", null, null);
					// OwnerUpdatedAt is requested only when every owner can provide it, so a mixed
					// set of owners gets a join without that column.
					if (allOwnerUpdatedIdExists) {
						spec.requiredColumns = new String[] { "OwnerUpdatedAt" };
						spec.addAlias("OwnerUpdatedAt", "UpdatedAt");
					}
					specs.add(spec);
					return;
				} else {
					// A Metafields query that filters neither Id nor OwnerId must filter
					// OwnerResource; otherwise planning fails with the required-column error.
					throw ExceptionFactory.wrap(ErrorFactory2.create("Column {0} is required", "OwnerResource").withDetail("exception.required_columns", "OwnerResource").withCode(393218).withCategory(ErrorCategory.SQL).build());
				}
			}
		} else if (StringUtils.equalsIgnoreCase("Abandonment", rootTable)) {
			if (!hasFilterOn(request, "AbandonedCheckoutPayloadId", Operator.EQUAL, Operator.IN) && !hasFilterOn(request, "Id", Operator.EQUAL, Operator.IN))
				specs.add(new JoinRule("AbandonedCheckoutPayloadId", "AbandonedCheckouts", "Id"));
		} else if (StringUtils.containsValue(new String[] { "FulfillmentOrderLocationForMoveAvailableLineItems", "FulfillmentOrderLocationForMoveUnavailableLineItems" }, rootTable, true)) {
			// Note that FulfillmentOrderId counts as filtered only with =, while LocationId also
			// accepts IN.
			boolean hasLocationId = hasFilterOn(request, "LocationId", Operator.EQUAL, Operator.IN);
			boolean hasFulfillmentOrderId = hasFilterOn(request, "FulfillmentOrderId", Operator.EQUAL);
			// Neither key filtered: join both keys together. Only LocationId filtered: join
			// FulfillmentOrders for the order id. Only FulfillmentOrderId filtered: join for
			// LocationId. Both filtered: no rule is added.
			if (!(hasLocationId || hasFulfillmentOrderId)) {
				String[] keys = new String[] { "LocationId", "FulfillmentOrderId" };
				specs.add(new JoinRule(keys, "FulfillmentOrderLocationsForMove", keys, keys));
			}
			else if (!hasFulfillmentOrderId)
				specs.add(new JoinRule("FulfillmentOrderId", "FulfillmentOrders", "Id"));
			else if (!hasLocationId)
				specs.add(new JoinRule("LocationId", "FulfillmentOrderLocationsForMove", "LocationId", new String[] { "FulfillmentOrderId" }));
		} else if (StringUtils.equalsIgnoreCase("OrderLineItems", rootTable)) {
			// OrderLineItems always join Orders. The alias exposes the parent's UpdatedAt as
			// OrderUpdatedAt, which tryOptimizeOrder can use to map an ORDER BY on that name.
			JoinRule spec = new JoinRule("ResourceId", "Orders", "Id", new String[] { "OrderUpdatedAt" });
			spec.addAlias("OrderUpdatedAt", "UpdatedAt");
			specs.add(spec);
		} else if (StringUtils.equalsIgnoreCase("FulfillmentOrderLineItems", rootTable)) {
			JoinRule spec = new JoinRule("FulfillmentOrderId", "FulfillmentOrders", "Id", new String[] { "FulfillmentOrderUpdatedAt" });
			spec.addAlias("FulfillmentOrderUpdatedAt", "UpdatedAt");
			specs.add(spec);
		} else if (StringUtils.containsValue(ShopifyTableGenerator.discountCodeTables, rootTable, true)) {
			// discountCodeTables and discountAppTypes are matched by index, so the code table at
			// position i joins the app type at position i.
			int appCodeIndex = StringUtils.indexOfValue(ShopifyTableGenerator.discountCodeTables, rootTable);
			specs.add(new JoinRule("DiscountId", ShopifyTableGenerator.discountAppTypes[appCodeIndex], "Id"));
		} else if (StringUtils.equalsIgnoreCase(rootTable, "Returns")) {
			// Returns with no Id filter always join Orders. Without an OrderReturnStatus filter,
			// the join is limited to every ReturnStatus value except NO_RETURN; with one,
			// ReturnStatus is exposed as OrderReturnStatus so the filter can apply.
			if (!hasFilterOn(request, "Id", Operator.EQUAL, Operator.IN)) {
				if (!hasFilterOn(request, "OrderReturnStatus", Operator.EQUAL, Operator.IN)) {
					Condition newCond = buildInFilter(Names.getFieldCollector((Connection2) context, "Orders"), "ReturnStatus", "NO_RETURN");
					specs.add(new JoinRule("OrderId", "Orders", "Id", newCond));
				} else {
					JoinRule spec = new JoinRule("OrderId", "Orders", "Id", new String[] { "OrderReturnStatus" });
					spec.addAlias("OrderReturnStatus", "ReturnStatus");
					specs.add(spec);
				}
			}
		} else if (StringUtils.containsValue(new String[] { "ReturnLineItems", "ReturnLineItemsUnverified", "ReverseFulfillmentOrders" }, rootTable)) {
			// The alias maps OrderId to the column of the same name in Returns.
			JoinRule spec = new JoinRule("ReturnId", "Returns", "Id", new String[] { "OrderId", "OrderReturnStatus" });
			spec.addAlias("OrderId", "OrderId");
			specs.add(spec);
		} else if (StringUtils.equalsIgnoreCase("ReturnExchangeLineItems", rootTable)) {
			JoinRule spec = new JoinRule("ResourceId", "Returns", "Id", new String[] { "OrderId", "OrderReturnStatus" }); // ResourceId == ReturnId
			spec.addAlias("OrderId", "OrderId");
			specs.add(spec);
		}

		// Every table except Metafields reaches this lookup, so a registered rule is added after
		// any table-specific rule.
		JoinRule spec = joinRules.get(StringUtils.toKey(rootTable));
		if (spec != null) {
			// check to see whether we really need a join ...
			boolean ok = !allFieldsMatch(request, fields);
			if (ok)
				specs.add(spec.copy());
		}
	}

	// true when every selected field has an EQUAL/IN filter that compiles to a match
	private boolean allFieldsMatch(String request, FieldCollector fields) throws ProtocolException
	{
		// Example: three selected fields, all filtered with = or IN and all compiling to a match,
		// give 3 == 3 and true. With no selected fields, possibleMatches stays 0 and the result is
		// false, so the join is kept.
		int possibleMatches = 0;
		int totalMatches = 0;

		ColumnDefinition2 col;
		for (int i = 0; i < fields.size(); i++) {
			if (!fields.isSelected(i))
				continue;
			++possibleMatches;

			String colName = fields.getName(i);
			if (!hasFilterOn(request, colName, Operator.EQUAL, Operator.IN))
				continue;

			col = fields.getColumn(i);
			// Only the column and the EQUAL operator are passed, so the check is whether the
			// column supports an equality match, not which value the filter holds.
			String where = FilterCompiler.matchFilter(col, Operator.EQUAL);
			if (!StringUtils.isBlank(where))
				++totalMatches;
		}

		return (possibleMatches > 0 && totalMatches == possibleMatches);
	}

	/**
	 * Adds the join rules used with the bulk API. Metafields must filter OwnerResource here in
	 * every case, but no rule is added for it. Return tables get only an OrderReturnStatus filter
	 * and stop there. For other tables, the registered rule is copied only if BulkQueryFilter
	 * supports its column for the current select list.
	 */
	private void addBulkFilters(SelectFields selectFields, FieldCollector fields, ArrayList<JoinRule> specs, String rootTable, String request) throws ProtocolException
	{
		if (StringUtils.equalsIgnoreCase("Metafields", rootTable)) {
			FieldDefinition fd = findOwnerRecord(request, "OwnerResource", Operator.EQUAL, Operator.IN);
			if (fd == null) {
				throw ExceptionFactory.wrap(ErrorFactory2.create("Column {0} is required", "OwnerResource").withDetail("exception.required_columns", "OwnerResource").withCode(393218).withCategory(ErrorCategory.SQL).build());
			}
		} else if (StringUtils.containsValue(ShopifyTableGenerator.returnTypes, rootTable, true)) {
			// The filter lists every OrderReturnStatus value except NO_RETURN, so return rows with
			// that status are left out.
			Condition newCond = buildInFilter(fields, "OrderReturnStatus", "NO_RETURN");
			specs.add(new JoinRule("OrderReturnStatus", null, null, newCond));
			return;
		}

		JoinRule spec = joinRules.get(StringUtils.toKey(rootTable));
		// A registered rule without a column cannot be checked against the bulk filter support, so
		// nothing is added.
		if (spec == null || StringUtils.isBlank(spec.column))
			return;

		ColumnDefinition2 col = fields.getColumn(spec.column);
		if (!BulkQueryFilter.supportsBulkQuery(selectFields, col))
			return;

		specs.add(spec.copy());
	}

	/**
	 * Tries to move a single-column ORDER BY and its LIMIT into one join rule. The query must be
	 * one plain SELECT on a valid, not yet resolved table: at most one select item, no filters, no
	 * grouping, HAVING, offset, union or DISTINCT, exactly one order item, one table, and a LIMIT.
	 * With gen false it only runs these checks. With gen true it also needs a bulk planner and a
	 * completed one-row probe. Exceptions are logged and give false.
	 */
	protected boolean tryOptimizeOrder(JoinNode root, ArrayList<JoinRule> specs, boolean gen)
	{
		if (gen && bulkPlanner == null)
			return false;
		// not with Bulk API
		if (context.getBoolean("UseBulkApi", false))
			return false;

		if (!(root instanceof SelectBlock))
			return false;

		SelectBlock block = (SelectBlock) root;

		// only a simple query
		if (block.getGroupBy() != null && !block.getGroupBy().isEmpty() || block.getHavingClauses() != null && !block.getHavingClauses().isEmpty() || block.getLimitOffset() != null ||
			block.getUnion() != null || block.isDistinct())
			return false;
		if (root.getTableName() == null || !QueryUtils.isValidTable(root.getTableName()))
			return false;
		if (root.getTable() != null)
			return false;
		if (block.getSelectList() != null && block.getSelectList().size() > 1)
			return false;
		if (block.getFilters() != null && block.getFilters().size() > 0)
			return false;

		ClauseList orderItems = root.getOrderItems();
		if (orderItems == null || orderItems.size() != 1)
			return false;

		OrderItem item = (OrderItem) orderItems.get(0);
		if (root.getTableCount() != 1 || root.getLimit() == null)
			return false;

		// see if we find one of the JoinOrder specifications used and we have not yet resolved on JOIN
		try {
			JoinRule targetSpec = findSortableJoin(item, specs);
			if (targetSpec == null)
				return false;

			// bail - the join already has an order clause
			if (!StringUtils.isBlank(targetSpec.orderClause))
				return false;

			if (!gen) // bail early if not generating (all tests complete)
				return true;

			// The statement is run as a one-row probe; anything but a Complete status stops the
			// rewrite before any rule is changed.
			if (context.getConnection().execute(new QueryRequest(new DmlStatement(root), 1)).getStatus() != ResultStatus.Complete)
				return false;

			// init
			SqlFormatter formatter = SqlFormatter.getInstance();
			ClauseList orderList;

			// build new complex ORDER BY (maps to external JOIN table alias/path)
			orderList = new ClauseList<OrderItem>();

			// The order field goes through the rule's alias map. For example, ORDER BY
			// OrderUpdatedAt with the alias OrderUpdatedAt to UpdatedAt becomes ORDER BY UpdatedAt
			// on the join target. Direction, nulls order and collation are kept.
			String target = targetSpec.getAliases().get(StringUtils.normalize(item.getField()));
			orderList.add(new OrderItem(new ColumnRef(targetSpec.target, target), item.getDirection(), item.getNullsOrder(), item.getCollation()));
			// The rule is this query's own (a registered one is copied into its joins), so the
			// clause stays with this query. An existing clause blocks any rewrite.
			targetSpec.orderClause = " ORDER BY " + formatter.formatOrderBy(orderList);

			// support LIMIT size
			targetSpec.orderClause += " LIMIT " + formatter.formatLimit(root.getLimit());

			return true;
		} catch (Exception e) {
			ErrorFactory2.logError(context, e);
		}

		return false;
	}

	/**
	 * Returns the first rule whose target has a table name, whose alias map contains the ordered
	 * field, and whose mapped target column has a non-blank other:orderBy attribute. Rules that
	 * fail any of these are skipped, so a rule with no aliases never qualifies.
	 */
	private JoinRule findSortableJoin(OrderItem order, ArrayList<JoinRule> specs) throws ProtocolException
	{
		if (specs == null || specs.size() == 0) // fail fast
			return null;

		for (JoinRule spec : specs) {
			String source;

			if (spec.target == null)
				continue;
			source = spec.target.getTable();
			if (StringUtils.isBlank(source))
				continue;

			String target = spec.getAliases().get(StringUtils.normalize(order.getField()));
			if (StringUtils.isBlank(target))
				continue;

			// find corresponding source field and its 'other:orderBy'
			FieldCollector fields = Names.getFieldCollector((Connection2) context, source);
			String orderBy = fields.getColumn(target).getAttribute("other:orderBy");
			if (StringUtils.isBlank(orderBy))
				continue;

			return spec;
		}

		return null;
	}

	/**
	 * Returns the filter's definition only when the column has one of the given operators. The
	 * lookup tries the path resolved for the normalized column name first, then the bare name,
	 * which covers both the IN list form and the = form.
	 */
	private FieldDefinition findOwnerRecord(String request, String column, Operator... filters)
	{
		// handle OwnerResource IN (...) format
		if (hasFilterOn(request, column, filters)) {
			String tableName = StringUtils.normalize(StringUtils.firstNonBlank(column, ""));
			String filterPath = resolvePath(request, tableName);

			FieldDefinition res = definitions.find(filterPath);
			if (res == null) // we look for [OwnerResource] = 'a' (second format (=))
				res = definitions.find(tableName);

			return res;
		}

		return null;
	}

	/**
	 * Every listed table receives the same instance. Registering a key again would replace the
	 * earlier rule.
	 */
	private static void registerJoin(JoinRule spec, String... tables)
	{
		for (String table : tables) {
			joinRules.put(StringUtils.toKey(table), spec);
		}
	}

	/**
	 * Lists the column's values from its info:value attribute, or from values when that is blank,
	 * split on commas. It returns null when there is no list. Values in exclude are dropped
	 * without regard to case: A,B,NO_RETURN with NO_RETURN excluded gives col IN ('A', 'B').
	 */
	private static Condition buildInFilter(FieldCollector fields, String col, String... exclude) throws ProtocolException
	{
		// IN (<All values>)
		ColumnDefinition2 colDef = Names.findColumn(col, fields);
		String columnValues = StringUtils.firstNonBlank(colDef.getAttribute("info:value"), colDef.getAttribute("values"));
		String[] colValues = StringUtils.split(columnValues, true, ",", true);
		if (colValues == null)
			return null;

		// exclude comes from varargs, so with no extra arguments it is an empty array, not null;
		// filtered is then true but nothing is removed.
		final boolean filtered = (exclude != null);
		ArrayList<Expression> appends = new ArrayList<Expression>();
		for (String appendValue : colValues) {
			if (!filtered || !StringUtils.containsValue(exclude, appendValue, true))
				appends.add(new Literal(DataType.STRING, appendValue));
		}

		ColumnRef prop = new ColumnRef(col);
		ExpressionList filterValues = new ExpressionList(appends.toArray(new Expression[0]));

		return new ArgumentKey(prop, Operator.IN, filterValues);
	}
}
