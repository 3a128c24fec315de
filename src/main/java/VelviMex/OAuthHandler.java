/*
 * Handles OAuth operations for a connection. It first fills a property map with the callback URL,
 * client id, and authorize and token URLs derived from the shop URL. For GetOAuthAuthorizationUrl
 * it outputs one row holding the authorization URL with the scope. Any other command adds the
 * client secret and error paths, then requests a token as a refresh, as a client grant, or in the
 * default mode with scope and an expiring flag. It outputs the access token, refresh token and
 * expiry as one row.
 */
package VelviMex;

public class OAuthHandler implements MetadataLoader
{
  /**
   * Two scheme names; execute checks only "OAuthClient", to choose the client grant.
   */
  public static final String[] AUTH_SCHEMES = new String[] {"OAuth", "OAuthClient"};

  @Override
  public void execute(ExecutionContext context) throws BaseException
  {
    String command = context.getString("operationName");
    ConnectionSettings settings = (ConnectionSettings)context.getObject("connection");
    ValueMap props = BulkApiUtils.getOAuthProperties(context);

    // default scopes
    String scope = StringUtils.coalesce(context.getString("scope"), settings.getProperty("scope"));
    // The scope comes from the context first, then the connection setting. The fixed default list
    // is used only when both are null or empty.
    if (StringUtils.isNullOrEmpty(scope))
    {
      scope = "unauthenticated_read_content,read_shopify_payments_accounts,read_payment_terms,read_customer_merge,read_returns,read_products,write_products,read_files,write_files,read_themes,write_themes,read_product_listings,read_customers,write_customers,read_orders,write_orders,read_draft_orders,write_draft_orders,read_inventory,write_inventory,read_inventory_shipments,write_inventory_shipments,read_locations,read_fulfillments,write_fulfillments,read_assigned_fulfillment_orders,read_merchant_managed_fulfillment_orders,read_third_party_fulfillment_orders,read_shipping,write_shipping,read_price_rules,write_price_rules,read_discounts,write_discounts,read_marketing_events,write_marketing_events,read_shopify_payments_payouts,read_markets,read_gift_cards,read_publications";

      // The extra scope is appended only to the default list, never to a supplied scope.
      if (settings.getBoolean("EnableShopifyPlus", false))
        scope += ",read_users";
    }

    String callbackUrl = StringUtils.coalesce(context.getString("CallbackUrl"), settings.getProperty("CallbackUrl"));
    // Falls back to a fixed local address when neither the context nor the settings give a
    // callback URL.
    callbackUrl = StringUtils.coalesce(callbackUrl, "http://localhost:33333");
    props.put("callback_url", callbackUrl);

    String url = BulkApiUtils.getShopUrl(settings);
    props.put("version", "2.0");
    props.put("client_id", Names.getSetting(settings, "oauthclientid"));
    // The paths are appended to the shop URL directly, with no separator added.
    props.put("authorize_url", url + "admin/oauth/authorize");
    props.put("access_token_url", url + "admin/oauth/access_token");

    if (StringUtils.equalsIgnoreCase("GetOAuthAuthorizationUrl", command))
    {
      HttpRequest httpRequest = HttpRequest.fromProperties(props);
      httpRequest.getQueryParams().put("scope", scope);
      context.setOutput("url", HttpUtil.getAuthorizationUrl(httpRequest, context, true));
      context.pushOutput();
    }
    else
    {
      props.put("client_secret", Names.getSetting(settings, "oauthclientsecret"));
      props.putOption("errorcodepath", "/json/error");
      props.putOption("errormessagepath", "/json/error_description");

      HttpRequest httpRequest;
      // The refresh and client branches keep "WEB". The default branch takes the mode from the
      // properties, and the mode then selects 0 or 1 as requestAccessToken's last argument.
      String authMode = "WEB";
      if (StringUtils.equalsIgnoreCase("RefreshOAuthAccessToken", command))
      {
        props.put("authmode", authMode);
        props.put("grant_type", "refresh");
        // The refresh token is read from the OAuth properties already loaded into the map.
        props.put("refresh_token", props.get("oauthrefreshtoken"));
        httpRequest = HttpRequest.fromProperties(props);
      }
      else if (StringUtils.equalsIgnoreCase(settings.getProperty("authscheme"), "OAuthClient"))
      {
        props.put("authmode", authMode);
        props.put("grant_type", "client");
        props.put("include_callback_url", "false");
        httpRequest = HttpRequest.fromProperties(props);
      }
      else
      {
        authMode = props.get("authmode");
        httpRequest = HttpRequest.fromProperties(props);
        httpRequest.getQueryParams().put("scope", scope);
        // The expiring flag is sent in the body only in the default branch.
        httpRequest.getBodyParams().put("expiring", "1");
      }

      HttpOptions httpOptions = Names.createHttpOptions(settings);
      httpOptions.setAccept("application/json");
      httpRequest.setOptions(httpOptions);

      try
      {
        if (StringUtils.equalsIgnoreCase(authMode, "WEB"))
          HttpUtil.requestAccessToken(httpRequest, context, true, 0);
        else
          HttpUtil.requestAccessToken(httpRequest, context, true, 1);
      }
      catch (Exception e)
      {
        // replace the generic token error with the parsed error details
        if (StringUtils.contains(StringUtils.getExceptionMessage(e), "There was a problem issuing an access token", true))
        {
          // Only errors whose message contains that phrase are rewrapped with normalized details;
          // all others are rethrown as they are.
          throw ExceptionFactory.wrapError(ErrorDetails.fromException(e).normalize(), e);
        }

        throw e;
      }

      context.setOutput("oauthaccesstoken", httpRequest.getAccessToken());
      context.setOutput("oauthrefreshtoken", httpRequest.getRefreshToken());
      // The expiry is converted to a string so all three outputs are text.
      context.setOutput("expiresin", StringUtils.stringValue(httpRequest.getExpiresIn()));
      context.pushOutput();
    }
  }

  @Override
  public String getDescription()
  {
    return null;
  }
}
