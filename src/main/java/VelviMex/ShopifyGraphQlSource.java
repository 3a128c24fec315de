/*
 * Adapts generic GraphQL mutation building to Shopify tables. The bulk strategy picks the mutation
 * builder, the executor and the argument mode. For specific tables and mutation types, the class
 * sets dedicated mutation names, reference arguments, extra argument descriptors and request
 * parameters, before or after the superclass builds the request. mode is set only in initialize,
 * so the factory methods act on the strategy read there. buildRequest sets includeCollections,
 * which createExecutor hands to the collector, so the flag applies only to executors created after
 * that request is built.
 */
package VelviMex;

import java.util.Hashtable;

public class ShopifyGraphQlSource extends GraphQlArguments {

   /**
    * The strategy is read once in initialize; runExecutor and setArgumentMode read it again from
    * the context instead of using this field.
    */
   private BulkStrategy mode;
   /**
    * Only buildRequest turns this on, for CollectionProducts, and nothing in this class turns it
    * off, so it stays on for later requests on the same object.
    */
   private boolean includeCollections = false;

   @Override
   protected void initialize(OperationContext context) throws ProtocolException {
      super.initialize(context);

      this.mode = ShopifyApiHelper.getBulkStrategy(context);
   }

   @Override
   public AbstractMutationOperation createArgumentBuilder() {
      // API and COMBINED share the bulk-operation runner. Every other strategy, including a mode
      // that is still null, gets ShopifyBulkMutation.
      if (mode == BulkStrategy.API || mode == BulkStrategy.COMBINED) {
         return new BulkOperationRunner();
      }
      else {
         return new ShopifyBulkMutation();
      }
   }

   @Override
   public Executor createExecutor() throws ProtocolException {
      ResultCollector collector;
      // Strategies other than API and COMBINED get a collector built from the mode; those two take
      // the bulk context's collector.
      if (mode != BulkStrategy.API && mode != BulkStrategy.COMBINED) {
         collector = new ResultCollector(mode);
      } else {
         collector = ShopifyApiHelper.getBulkContext(context).createCollector();
      }

      // Capturing follows includeCollections as it stands at this moment, so it reflects any
      // CollectionProducts request built before this call.
      collector.setCapturing(includeCollections);

      return collector;
   }

   @Override
   protected void runExecutor(Executor executor) throws ProtocolException {
      BulkStrategy strategy = ShopifyApiHelper.getBulkStrategy(this.context);
      // nothing is run here for the API and COMBINED strategies
      if(strategy != BulkStrategy.API && strategy != BulkStrategy.COMBINED) {
         super.runExecutor(executor);
      }
   }

   @Override
   protected MutationRequest buildRequest() throws Exception {
      String name = schema.getName();
      // Only ProductOptions inserts add Name to the returned columns, while
      // FulfillmentTrackingInfo adds FulfillmentId for every mutation type.
      if (StringUtil.isEqual("ProductOptions", name) && mutationType == MutationType.INSERT) {
         returnColumns.add(pathIndex.get("Name"));
      } else if (StringUtil.isEqual("FulfillmentTrackingInfo", name)) {
         returnColumns.add(pathIndex.get("FulfillmentId"));
      } else if(StringUtil.isEqual("CollectionProducts", name)) {
         includeCollections = true;
         // No other table changes rowLimit in this class.
         if(mutationType == MutationType.DELETE) {
            rowLimit = -1;
         }
      }
      else if (StringUtil.matches(name, "DiscountsAutomatic", "DiscountsCode")
            && (mutationType == MutationType.UPDATE || mutationType == MutationType.INSERT)) {
         // only one of the AddAllCustomers, CustomersToAdd/Remove, or CustomerSegmentsToAdd/Remove input sets can be specified
         checkSingleInputSet(new String[] { "AddAllCustomers" },
               new String[] { "CustomersToAdd", "CustomersToRemove" },
               new String[] { "CustomerSegmentsToAdd", "CustomerSegmentsToRemove" });
      }

      // The superclass builds the request only after these checks, so a discount insert or update
      // that names columns from two customer input sets fails before anything is built.
      return super.buildRequest();
   }

   @Override
   protected void setArgumentMode(String mutationName) throws ProtocolException {
      // Only API forces the iterator argument mode; COMBINED, unlike in the factory methods, goes
      // to the superclass.
      if(ShopifyApiHelper.getBulkStrategy(context) == BulkStrategy.API) {
         argumentMode = ArgumentMode.Mode.ITERATOR;
      }
      else {
         super.setArgumentMode(mutationName);
      }
   }

   @Override
   protected MutationRequest buildUpdate() throws ProtocolException {
      // For Locations, the IsActive value picks activate or deactivate. If neither rule validates,
      // no mutation name is set here and the superclass call at the end still runs.
      if(StringUtil.isEqual(schema.getName(), "Locations")) {
         if (ColumnSetValidator.create().addRule("IsActive", "true", false, true)
               .allowUnknownColumns().validate(table.getColumns(), mutationType)) {
            setMutationNames("locationActivate", "locationId:ID!");
            createReferenceArgument("Id", getOptionKey(mutationType, OptionKey.PATH), "locationId");
         } else if (ColumnSetValidator.create().addRule("IsActive", "false", false, true)
               .allowUnknownColumns().validate(table.getColumns(), mutationType)) {
            setMutationNames("locationDeactivate", "locationId:ID!");
            createReferenceArgument("Id", getOptionKey(mutationType, OptionKey.PATH), "locationId");
         }
      }
      else if(StringUtil.isEqual(schema.getName(), "FulfillmentOrders")) {
         // The checks run in order: FulfillAt, FulfillBy, Status open, then Status closed. Columns
         // that validate for FulfillAt are therefore rescheduled whatever else they hold, and the
         // Status error is thrown only when all four checks fail.
         if(ColumnSetValidator.create().requireAll("FulfillAt").allowUnknownColumns().validate(table.getColumns(), mutationType)) {
            setMutationNames("fulfillmentOrderReschedule", "fulfillAt:DateTime!,id:ID!");
            createReferenceArgument("FulfillAt", getOptionKey(MutationType.UPDATE, OptionKey.PATH), "fulfillAt");
         }
         else if(ColumnSetValidator.create().requireAll("FulfillBy").allowUnknownColumns().validate(table.getColumns(), mutationType)) {
            setMutationNames("fulfillmentOrdersSetFulfillmentDeadline", "fulfillmentDeadline:DateTime!,fulfillmentOrderIds:[ID!]!");
            // The single Id becomes the list argument fulfillmentOrderIds, typed as a list of
            // strings.
            replaceColumn("Id", getOptionKey(MutationType.UPDATE, OptionKey.PATH), "fulfillmentOrderIds", "other:mutationArgListOfType", "string",
                  getOptionKey(MutationType.UPDATE, OptionKey.RETURN_PATH),"");
            createReferenceArgument("FulfillBy", getOptionKey(MutationType.UPDATE, OptionKey.PATH), "fulfillmentDeadline");
         }
         else if(ColumnSetValidator.create().addRule("Status", "open", false, true)
               .allowUnknownColumns().validate(table.getColumns(), mutationType)) {
            // No reference argument is created for open or close; only the mutation name and its
            // id parameter are set.
            setMutationNames("fulfillmentOrderOpen", "id:ID!");
         }
         else if(ColumnSetValidator.create().addRule("Status", "closed", false, true)
               .allowUnknownColumns().validate(table.getColumns(), mutationType)) {
            setMutationNames("fulfillmentOrderClose", "id:ID!");
         }
         else{
            throw ErrorFactory2.createError("The data table {0} expects one of the following as a value for the attribute '{1}'. The eligible values are: {2}",
                  "FulfillmentOrders", "Status" , "open, closed");
         }

      }
      else if(StringUtil.isEqual(schema.getName(), "Orders")) {
         // Closed picks orderClose or orderOpen. A defined Closed column whose value fits neither
         // rule throws, while a table without Closed gets no special mutation.
         if(ColumnSetValidator.create().addRule("Closed", "true", false, true)
               .allowUnknownColumns().validate(table.getColumns(), mutationType)) {
            setMutationNames("orderClose", "input:OrderCloseInput!");
            createReferenceArgument("Id", getOptionKey(mutationType, OptionKey.PATH), "input/id");
         } else if (ColumnSetValidator.create().addRule("Closed", "false", false, true)
               .allowUnknownColumns().validate(table.getColumns(), mutationType)) {
            setMutationNames("orderOpen", "input:OrderOpenInput!");
            createReferenceArgument("Id", getOptionKey(mutationType, OptionKey.PATH), "input/id");
         } else if (StringUtil.matches(table.getColumnDefinitions(), "Closed", true)) {
            throw ErrorFactory2.createError("The data table {0} expects one of the following as a value for the attribute '{1}'. The eligible values are: {2}",
                  "Orders", "Closed", "true, false");
         }
      }
      else if(StringUtil.isEqual(schema.getName(), "Companies")){
         // A MainContactId matching the null-valued rule revokes the main contact; otherwise a
         // present MainContactId assigns it.
         if (ColumnSetValidator.create().addRule("MainContactId", null, true, true)
               .allowUnknownColumns().validate(table.getColumns(), mutationType)) {
            setMutationNames("companyRevokeMainContact", "companyId:ID!");
         } else if (ColumnSetValidator.create().requireAll("MainContactId")
               .allowUnknownColumns().validate(table.getColumns(), mutationType)) {
            setMutationNames("companyAssignMainContact", "companyContactId:ID!,companyId:ID!");
            createReferenceArgument("MainContactId", getOptionKey(mutationType, OptionKey.PATH), "companyContactId");
         }
      }
      else if(StringUtil.isEqual(schema.getName(), "GiftCards")) {
         // Only disabling a gift card gets its own mutation; other gift-card updates go to the
         // superclass without changes.
         if (ColumnSetValidator.create().addRule("Enabled", "false", true, true)
               .allowUnknownColumns().validate(table.getColumns(), mutationType)) {
            setMutationNames("giftCardDeactivate", "id:ID!");
         }
      }
      else if(StringUtil.isEqual("Products", schema.getName())) {
         // On update Title is optional, while the insert branch below requires both
         // BundleComponents and Title.
         if(ColumnSetValidator.create().requireAll("BundleComponents")
               .optionalColumns("Title").allowUnknownColumns().validate(table.getColumns(), mutationType)) {
            setMutationNames("productBundleUpdate", "input:ProductBundleUpdateInput!");
            createReferenceArgument("BundleComponents", getOptionKey(MutationType.UPDATE, OptionKey.PATH), "input/components");
            createReferenceArgument("Title", getOptionKey(MutationType.UPDATE, OptionKey.PATH), "input/title");
            // Id is mapped to input/productId, with productBundleOperation/id registered under the
            // RETURN_PATH key.
            replaceColumn("Id", getOptionKey(MutationType.UPDATE, OptionKey.PATH), "input/productId",
                  getOptionKey(MutationType.UPDATE, OptionKey.RETURN_PATH),"productBundleOperation/id");
         }
      }
      else if(StringUtil.isEqual("InventoryShipments", schema.getName())) {
         // Id is bound here under the RETURN_PATH key as inventoryShipment/id, not under PATH as
         // it is for Locations and Orders.
         if(ColumnSetValidator.create().requireGroup("TrackingURL","TrackingNumber", "TrackingCompany", "TrackingArrivesAt")
               .allowUnknownColumns().validate(table.getColumns(), mutationType)){
            setMutationNames("inventoryShipmentSetTracking", "tracking:InventoryShipmentTrackingInput!,id:ID!");
            createReferenceArgument("Id", getOptionKey(MutationType.UPDATE, OptionKey.RETURN_PATH), "inventoryShipment/id");
         }
      }

      // The superclass is called for every table, after any names and arguments above have been
      // set.
      return super.buildUpdate();
   }

   @Override
   protected MutationRequest buildInsert() throws ProtocolException {
      if (StringUtil.isEqual("CompanyContacts", schema.getName())) {
         // Only CustomerId gets an explicit reference argument here.
         if (ColumnSetValidator.create().requireAll("CompanyId", "CustomerId")
               .allowUnknownColumns().validate(table.getColumns(), mutationType)) {
            setMutationNames("companyAssignCustomerAsContact", "companyId:ID!,customerId:ID!");
            createReferenceArgument("CustomerId", getOptionKey(mutationType, OptionKey.PATH), "customerId");
         }
      }
      else if(StringUtil.isEqual("Products", schema.getName())) {
         if(ColumnSetValidator.create().requireAll("BundleComponents","Title")
               .allowUnknownColumns().validate(table.getColumns(), mutationType)){
            setMutationNames("productBundleCreate", "input:ProductBundleCreateInput!");
            createReferenceArgument("BundleComponents", getOptionKey(MutationType.INSERT, OptionKey.PATH), "input/components");
            createReferenceArgument("Title", getOptionKey(MutationType.INSERT, OptionKey.PATH), "input/title");
            // Id is bound under the RETURN_PATH key to productBundleOperation/id.
            createReferenceArgument("Id", getOptionKey(MutationType.INSERT, OptionKey.RETURN_PATH), "productBundleOperation/id");
         }
      }

      // The media descriptor is appended after the superclass has built the request, so it can use
      // the request's mutation name.
      MutationRequest request = super.buildInsert();

      // adding required variable argument for the ProductImages and ProductMediaImages data tables
      if (StringUtil.matches(new String[]{"ProductImages", "ProductMediaImages"}, schema.getName(), true)) {
         ArgumentDescriptor descriptor = createArgumentDescriptor(request.getMutationName(), 1, 12, null,
               "[CreateMediaInput!]!", "media", "mediaContentType", "MediaContentType");

         request.getArguments().add(descriptor);
         // The fixed IMAGE value is supplied through requestParams under MediaContentType, the
         // name the descriptor above declares.
         requestParams.put("MediaContentType", "IMAGE");
      }

      return request;
   }

   @Override
   protected MutationRequest buildUpsert() throws ProtocolException {
      // As with inserts, the files descriptor is added after the superclass has built the upsert.
      MutationRequest request = super.buildUpsert();

      if (StringUtil.isEqual("ThemeFiles", schema.getName())) {
         ArgumentDescriptor descriptor = createArgumentDescriptor(request.getMutationName(), 1, 12, null,
               "[OnlineStoreThemeFilesUpsertFileInput!]!", "files", "body/type", "BodyType");

         request.getArguments().add(descriptor);

         // BodyType follows the first body parameter present: BodyUrl wins over BodyContentBase64,
         // and TEXT is used when neither is set. A request carrying both a URL and base64 content
         // is therefore typed URL.
         if(requestParams.get("BodyUrl") != null) {
            requestParams.put("BodyType", "URL");
         } else if(requestParams.get("BodyContentBase64") != null) {
            requestParams.put("BodyType", "BASE64");
         } else {
            requestParams.put("BodyType", "TEXT");
         }
      }

      return request;
   }

   @Override
   protected MutationRequest buildBatchDelete() throws Exception {
      if(StringUtil.isEqual("ThemeFiles", schema.getName())) {
         createReferenceArgument("Filename","other:mutationArgListOfType", "string");
      }
      return super.buildBatchDelete();
   }

   @Override
   protected ResolvedArgument createArgument(Hashtable<String, String> values, int kind, ColumnDefinition2 column, String value) throws ProtocolException {
      // The superclass builds the argument first; the branches below only override its type.
      ResolvedArgument arg = super.createArgument(values, kind, column, value);

      String tblName = schema.getName(), colName = column.getName();

      // && binds tighter than ||, so each table is paired with its own column: UsesPerOrderLimit
      // on DiscountsAutomaticBxgy and DiscountQuantityToBuy on DiscountsCodeBxgy.
      if (StringUtil.isEqual(tblName, "DiscountsAutomaticBxgy") && StringUtil.isEqual(colName, "UsesPerOrderLimit")
            || StringUtil.isEqual(tblName, "DiscountsCodeBxgy") && StringUtil.isEqual(colName, "DiscountQuantityToBuy")) {
         // These two counter columns are sent as text (VARCHAR), not as their own column type.
         arg.setDataType(java.sql.Types.VARCHAR);
      }
      else if (mutationType == MutationType.DELETE && StringUtil.matches(new String[]{"ProductVariants",
                  "ProductOptions", "ProductOptionValues"}, tblName, true) && StringUtil.isEqual(colName, "Id")
            || ((mutationType == MutationType.UPDATE || mutationType == MutationType.DELETE)
            && StringUtil.isEqual(tblName, "ProductMediaImages") && StringUtil.isEqual(colName, "ProductId"))) {
         // This is reached for Id on deletes of ProductVariants, ProductOptions or
         // ProductOptionValues, and for ProductId on updates or deletes of ProductMediaImages.
         arg.setTypeInfo("other:mutationArgListOfType", "string");
      }

      return arg;
   }

   @Override
   protected String[] getScalarTypeNames() {
      String[] names = super.getScalarTypeNames();
      // The array is one longer than the inherited list, with URL last; for example, three
      // inherited names give four entries, with URL at index 3.
      String[] result = new String[names.length + 1];

      for (int i = 0; i < names.length; i++) {
         result[i] = names[i];
      }
      result[names.length] = "URL";

      return result;
   }

   /**
    * Each set counts at most once, because the first column matching any of its names marks it
    * present. Two columns from the same set pass, while a column from a second set throws.
    */
   private void checkSingleInputSet(String[]... sets) throws ProtocolException {
      boolean hasInputSet = false;

      for (String[] set : sets) {
         for (Expression2 column : table.getColumns()) {
            if (StringUtil.matches(set, column.getName(), true)) {
               if (hasInputSet) {
                  StringBuilder message = new StringBuilder();
                  for(String[] aSet : sets) {
                     message.append("[");
                     for (String s : aSet) {
                        message.append(s).append(", ");
                     }
                     // Drops the ', ' after the set's last name before the bracket is closed.
                     message.setLength(message.length() - 2);
                     message.append("], ");
                  }
                  // Removes the ', ' after the last bracket; the discount sets give
                  // '[AddAllCustomers], [CustomersToAdd, CustomersToRemove],
                  // [CustomerSegmentsToAdd, CustomerSegmentsToRemove]'.
                  message.setLength(message.length() - 2);

                  throw ErrorFactory2.createInputSetError("Only one of the following input sets can be specified for {0} operations on {1} table: {2}.",
                        mutationType.toString(), schema.getName(), message.toString());
               }

               // The break leaves only the column loop, so scanning resumes with the next set.
               hasInputSet = true;
               break;
            }
         }
      }
   }
}
