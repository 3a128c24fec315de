/*
 * Request handler that rewrites an owner-resource request before passing it to a delegate, plus
 * static lookups that map an owner resource to its source table, bulk path or owner updatedAt
 * path. rewriteRequest maps the OwnerResource value to a lowercase resource name and may stop when
 * that name differs from a configured filter. It also fills Identifier from Key and Namespace. The
 * static helpers resolve tables and paths for a field collector's OwnerResource attribute and
 * choose the UpdatedAt column to filter on.
 */
package VelviMex;

import java.util.ArrayList;
import java.util.HashMap;

public class OwnerResourceRewriter implements RequestHandler
{

	public enum OwnerPathType
	{
		SOURCE_TABLE, BULK_PATH, OWNER_UPDATED_AT_FIELD_PATH
	}

	/**
	 * Maps the request value to the name written back into the request; values not listed pass
	 * through untouched. The mapped names, once uppercased, are the keys lookupOwnerPath switches
	 * on, for example PRODUCTVARIANT to variant to VARIANT.
	 */
	private final static HashMap<String, String> ownerResourceNames = new HashMap<>();
	static
	{
		ownerResourceNames.put("PRODUCT", "product");
		ownerResourceNames.put("PRODUCTVARIANT", "variant");
		ownerResourceNames.put("SHOP", "shop");
		ownerResourceNames.put("DRAFTORDER", "draft_order");
		ownerResourceNames.put("SELLINGPLAN", "selling_plan");
		ownerResourceNames.put("ORDER", "order");
		ownerResourceNames.put("CUSTOMER", "customer");
		ownerResourceNames.put("COLLECTION", "collection");
		ownerResourceNames.put("MEDIA_IMAGE", "media_image");
		ownerResourceNames.put("ARTICLE", "article");
		ownerResourceNames.put("BLOG", "blog");
		ownerResourceNames.put("PAGE", "page");
	}

	private final RequestHandler delegate;

	private final boolean stripKeyPrefix;

	/**
	 * When non-null, only requests whose mapped resource name equals this value are rewritten and
	 * passed on.
	 */
	private final String resourceFilter;

	public OwnerResourceRewriter(RequestHandler delegate, boolean pStripPrefix, String pResource)
	{
		this.delegate = delegate;
		stripKeyPrefix = pStripPrefix;
		resourceFilter = pResource;
	}

	@Override
	public void forward(QueryContext2 plan) throws ProtocolException
	{
		delegate.forward(plan);
	}

	@Override
	public void rewriteRequest(OperationContext context) throws ProtocolException
	{
		ValueMap request = context.getPayload();
		String ownerResource = request.get("OwnerResource");
		if (ownerResource != null && ownerResourceNames.containsKey(ownerResource))
		{
			String resourceName = ownerResourceNames.get(ownerResource);
			if (resourceFilter == null || StringUtils.equals(resourceFilter, resourceName))
			{
				request.put("OwnerResource", resourceName);
			}
			else
			{
				// A mapped resource other than resourceFilter returns here, before the delegate is
				// called, so the delegate never sees this request.
				return;
			}
		}

		// rewrite <NamespaceField.MetafieldKeyField> value
		String keyName = request.get("Key");
		if (keyName != null)
		{
			if (stripKeyPrefix)
			{
				// For example, the Key my.ns.color stores my.ns.color as Identifier and color as
				// Key. With no dot, lastIndexOf gives -1 and Key stays whole.
				int idx = keyName.lastIndexOf(".");
				request.put("Identifier", keyName);
				request.put("Key", keyName.substring(idx + 1));
			}
			else
			{
				final String namespace = request.get("Namespace");
				if (namespace != null)
				{
					// Without stripping, Identifier becomes Namespace.Key, so custom plus color
					// gives custom.color. With no Namespace, Identifier is not written.
					request.put("Identifier", namespace + "." + keyName);
				}
			}
		}

		delegate.rewriteRequest(context);
	}

	protected static String resolveSourceTable(Connection2 settings, FieldCollector fieldCollector, String ownerResource, OwnerPathType pathType)
			throws ProtocolException
	{
		String path = lookupOwnerPath(settings, ownerResource, pathType);
		// Only a SOURCE_TABLE lookup that finds nothing raises an error, and it lists the eligible
		// values from the OwnerResource field's info:value. An empty result for any other path
		// type is returned as is.
		if (StringUtils.isEmpty(path) && pathType == OwnerPathType.SOURCE_TABLE)
		{
			String resource = fieldCollector.getField("OwnerResource").getAttribute("info:value");
			throw ErrorFactory2.createError("The data table {0} expects one of the following as a value for the attribute '{1}'. The eligible values are: {2}", "Metafields", "OwnerResource", resource);
		}

		return path;
	}

	private static String lookupOwnerPath(Connection2 settings, final String ownerResource, OwnerPathType pathType)
	{
		// The input is trimmed and uppercased, so " product " matches PRODUCT. Unknown owners, and
		// the SELLING_PLAN updatedAt path, give null.
		String owner = StringUtils.toUpperCase(StringUtils.trim(ownerResource));
		switch(owner)
		{
			case "PRODUCT":
				switch (pathType)
				{
					case SOURCE_TABLE:
						return "Products";
					case BULK_PATH:
						return "/products/edges/node";
					case OWNER_UPDATED_AT_FIELD_PATH:
						return "/owner/... on Product/updatedAt";
					default:
						return null;
				}
			case "VARIANT":
				switch (pathType)
				{
					case SOURCE_TABLE:
						return "ProductVariants";
					case BULK_PATH:
						return "/productVariants/edges/node";
					case OWNER_UPDATED_AT_FIELD_PATH:
						return "/owner/... on ProductVariant/updatedAt";
					default:
						return null;
				}

			case "SHOP":
				switch (pathType)
				{
					case SOURCE_TABLE:
						return "Shop";
					case BULK_PATH:
						return "/shop";
					case OWNER_UPDATED_AT_FIELD_PATH:
						return "/owner/... on Shop/updatedAt";
					default:
						return null;
				}

			case "DRAFT_ORDER":
				switch (pathType)
				{
					case SOURCE_TABLE:
						return "DraftOrders";
					case BULK_PATH:
						return "/draftOrders/edges/node";
					case OWNER_UPDATED_AT_FIELD_PATH:
						return "/owner/... on DraftOrder/updatedAt";
					default:
						return null;
				}

			case "ORDER":
				switch (pathType)
				{
					case SOURCE_TABLE:
						return "Orders";
					case BULK_PATH:
						return "/orders/edges/node";
					case OWNER_UPDATED_AT_FIELD_PATH:
						return "/owner/... on Order/updatedAt";
					default:
						return null;
				}

			case "CUSTOMER":
				switch (pathType)
				{
					case SOURCE_TABLE:
						return "Customers";
					case BULK_PATH:
						return "/customers/edges/node";
					case OWNER_UPDATED_AT_FIELD_PATH:
						return "/owner/... on Customer/updatedAt";
					default:
						return null;
				}

			case "COLLECTION":
				switch (pathType)
				{
					case SOURCE_TABLE:
						return "Collections";
					case BULK_PATH:
						return "/collections/edges/node";
					case OWNER_UPDATED_AT_FIELD_PATH:
						return "/owner/... on Collection/updatedAt";
					default:
						return null;
				}

			case "MEDIA_IMAGE":
				switch (pathType)
				{
					case SOURCE_TABLE:
						return "ProductMediaImages";
					case BULK_PATH:
						return "/products/edges/node/media/edges/node/... on MediaImage";
					case OWNER_UPDATED_AT_FIELD_PATH:
						return "/owner/... on MediaImage/updatedAt";
					default:
						return null;
				}

			case "SELLING_PLAN":
				switch (pathType)
				{
					case SOURCE_TABLE:
						return "SellingPlanGroupSellingPlans";
					case BULK_PATH:
						return "/sellingPlanGroups/edges/node/sellingPlans/edges/node";
					case OWNER_UPDATED_AT_FIELD_PATH:
						return null;	// no owner "updatedAt" path for selling plans
					default:
						return null;
				}

			case "ARTICLE":
				switch (pathType)
				{
					case SOURCE_TABLE:
						return "Articles";
					case BULK_PATH:
						return "/articles/edges/node";
					case OWNER_UPDATED_AT_FIELD_PATH:
						return "/owner/... on Article/updatedAt";
					default:
						return null;
				}

			case "BLOG":
				switch (pathType)
				{
					case SOURCE_TABLE:
						return "Blogs";
					case BULK_PATH:
						return "/blogs/edges/node";
					case OWNER_UPDATED_AT_FIELD_PATH:
						return "/owner/... on Blog/updatedAt";
					default:
						return null;
				}

			case "PAGE":
				switch (pathType)
				{
					case SOURCE_TABLE:
						return "Pages";
					case BULK_PATH:
						return "/pages/edges/node";
					case OWNER_UPDATED_AT_FIELD_PATH:
						return "/owner/... on Page/updatedAt";
					default:
						return null;
				}
			default:
				return null;
		}
	}

	protected static String buildUpdatedAtPaths(Connection2 settings, FieldCollector fieldCollector) throws ProtocolException
	{
		String resource = fieldCollector.getField("OwnerResource").getAttribute("info:value");
		// The info:value is split on commas, and each owner with an updatedAt path adds one entry.
		// For example, PRODUCT,SELLING_PLAN,ORDER yields the Product and Order paths joined by a
		// comma.
		String[] owners = StringUtils.split(resource, true, ",", true);

		StringBuilder path = new StringBuilder();
		for (String owner : owners)
		{
			String p = lookupOwnerPath(settings, owner, OwnerPathType.OWNER_UPDATED_AT_FIELD_PATH);
			if (!StringUtils.isEmpty(p))
			{
				if (path.length() > 0)
					path.append(",");
				path.append(p);
			}
		}

		return path.toString();
	}

	protected static ColumnDefinition2 findUpdatedAtField(Connection2 settings, FieldCollector fieldCollector, ArgumentKey idArgumentKey)
	{
		// The owner table's "UpdatedAt" column is used only if it carries an "other:filter" attribute
		// for every owner resource; otherwise a plain "UpdatedAt" column is returned.
		ColumnDefinition2 column = null;
		// Owner names come from the id argument: every item of a list, or the single constant. Any
		// other expression leaves the list empty, so the plain column is returned.
		ArrayList<String> owners = new ArrayList<>();
		Expression arg = idArgumentKey.getValue();
		if (arg instanceof ListExpression)
			for (Expression id : ((ListExpression)arg).getItems())
				owners.add(id.getReference().resolve(null));
		else if (arg instanceof ConstantWrapper)
			owners.add(arg.getReference().resolve(null));
		final ColumnDefinition2 updated_at = new ColumnDefinition2("UpdatedAt", "UpdatedAt");
		for (String owner : owners)
		{
			try
			{
				String table = resolveSourceTable(settings, fieldCollector, owner, OwnerPathType.SOURCE_TABLE);
				column = Names.findTable(settings, table).getColumn("UpdatedAt");
				// The plain column is returned at once when one owner's UpdatedAt lacks
				// other:filter or its table cannot be resolved. Otherwise the last owner's column
				// is returned.
				if (StringUtils.isEmpty(column.getAttribute("other:filter"))) return updated_at;
			}
			catch (ProtocolException e)
			{
				return updated_at;
			}
		}

		return column == null ? updated_at : column;
	}
}
