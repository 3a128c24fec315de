/*
 * Supplies a fixed table describing the connection settings that code reaching it through the
 * ConnectionPropertyProvider interface can present or check, usually through the shared INSTANCE.
 * The whole table is one flat String array in which each setting fills a run of consecutive slots:
 * name, spaced label, value type, default, allowed values, help text, category, a condition on
 * another setting, display flags and more. getConnectionProperties builds that array on its first
 * call and keeps it in cachedProperties. Every later call on the same instance returns the stored
 * array unchanged, without rebuilding it.
 */
package VelviMex;

/**
 * Keeps no state other than the lazily built table, so a single object can answer any number of
 * lookups. The implicit no-argument constructor lets code in the same package create further
 * instances, and each such instance builds and caches its own table on first use instead of
 * sharing the one held by INSTANCE. Every value in the table is a string. Boolean defaults appear
 * as True, true, False and false, and some int or boolean rows have an empty default, so code
 * reading defaults has to accept either letter case and an empty value.
 */
class ShopifyConnectionProperties11 implements ConnectionPropertyProvider {
    /**
     * Shared instance, created when the class is initialised. Its cache starts out null, so the
     * table is built on the first getConnectionProperties call made through it, not when the class
     * loads. The field is public, static and not final, so code that reads it later gets whatever
     * object it holds at that moment, along with that object's own cache.
     */
    public static ShopifyConnectionProperties11 INSTANCE = new ShopifyConnectionProperties11();

    /**
     * Null until the first getConnectionProperties call on this instance, then the flat table for
     * the rest of the object's life; only that method writes it. Field j of setting i, both
     * counted from zero, sits at index i * 19 + j. For example, AuthScheme is row 1, so its name
     * is at index 19, its label at 20, its type String at 21, its default OAuth at 22 and its
     * allowed values OAuth,OAuthClient,AccessToken at 23.
     */
    private String[] cachedProperties;

    /**
     * Returns the connection property metadata as a flat table of 19 fields per
     * property, built on the first call and cached afterwards.
     */
    @Override
    public String[] getConnectionProperties() {
        // A null field is the only sign that the table has not been built yet. The array literal
        // below is never empty, so once it is stored, the cache can never be mistaken for an
        // unbuilt one. Without this check, every call would allocate a new array of thousands of
        // references. The string literals themselves are shared constants either way, so the
        // saving is in the array, not the text.
        if (cachedProperties != null) {
            // Returns the very array stored earlier, not a copy, so every caller of this instance
            // receives one shared object. A caller that writes into it changes the default, label
            // or other slot that all later callers of this instance read, and nothing in this
            // class rebuilds or restores it afterwards.
            return cachedProperties;
        }
        // Each row gives, in order: the name; a label with spaces; a type of String, int or
        // boolean; a default; comma-separated allowed values or empty; help text; true or false; a
        // category such as Proxy or Logging, or empty; true on the first run of rows, which carry
        // help text, and false on the later rows, which have none; SENSITIVE, PASSWORD or empty;
        // two numeric strings or empties; a condition such as UseBulkAPI=True; true or empty;
        // space-separated flags such as MULTILINE; the name again; RequiredBasic, UnrequiredBasic
        // or empty; an example value, empty on most rows; and finally false or empty.
        String[] properties = {
                "AccessToken","Access Token","String","","","Specifies the Admin API access token used to authenticate requests from a custom app to your Shopify store.","true","Authentication","true","SENSITIVE","10","1","AuthScheme=AccessToken","","","AccessToken","RequiredBasic","","",
                "AuthScheme","Auth Scheme","String","OAuth","OAuth,OAuthClient,AccessToken","Specifies the authentication method used to connect to your Shopify store.","false","Authentication","true","","2","1","","","","AuthScheme","RequiredBasic","","",
                "BrowsableSchemas","Browsable Schemas","String","","","Optional setting that restricts the schemas reported to a subset of all available schemas. For example, BrowsableSchemas=SchemaA,SchemaB,SchemaC .","false","Schema","true","","2","35","","","","BrowsableSchemas","","","",
                "BulkPageSize","Bulk Page Size","int","1000","","Specifies the number of records retrieved per batch when UseBulkAPI is set to true.","false","","true","","4","99","UseBulkAPI=True","","","BulkPageSize","","","",
                "BulkPollingInterval","Bulk Polling Interval","int","10000","","Specifies the maximum time interval (in milliseconds) between each status check when polling for the results of a Shopify Bulk API operation.","false","","true","","3","99","UseBulkAPI=True","","","BulkPollingInterval","","","",
                "BulkTimeout","Bulk Timeout","int","25","","Specifies how long, in minutes, the provider waits for a Shopify bulk operation to complete before returning an error.","false","","true","","2","99","UseBulkAPI=True","","","BulkTimeout","","","",
                "EnableShopifyPlus","Enable Shopify Plus","boolean","false","","Specifies whether the app is installed on a Shopify Plus account. Set this to true to enable access to additional Shopify Plus-specific features.","false","","true","","","99","","","","EnableShopifyPlus","","","",
                "FirewallAutoDetect","Firewall Auto Detect","boolean","False","","TBD.","false","Firewall","true","","1","25","","","","FirewallAutoDetect","","","",
                "FirewallPassword","Firewall Password","String","","","Specifies the password of the user account authenticating to a proxy-based firewall.","false","Firewall","true","PASSWORD","6","25","","","","FirewallPassword","","","",
                "FirewallPort","Firewall Port","int","0","","Specifies the TCP port to be used for a proxy-based firewall.","false","Firewall","true","","4","25","","","","FirewallPort","","","",
                "FirewallServer","Firewall Server","String","","","Identifies the IP address, DNS name, or host name of a proxy used to traverse a firewall and relay user queries to network resources.","false","Firewall","true","","3","25","","","","FirewallServer","","","",
                "FirewallType","Firewall Type","String","NONE","NONE,TUNNEL,SOCKS4,SOCKS5","Specifies the protocol the provider uses to tunnel traffic through a proxy-based firewall.","false","Firewall","true","","2","25","","","","FirewallType","","","",
                "FirewallUser","Firewall User","String","","","Identifies the user ID of the account authenticating to a proxy-based firewall.","false","Firewall","true","","5","25","","","","FirewallUser","","","",
                "IncludeCustomFields","Include Custom Fields","boolean","false","","Specifies whether the provider includes custom fields in queries to the Products and ProductVariants tables.","false","","true","","","99","UseBulkAPI=False","","","IncludeCustomFields","UnrequiredBasic","","",
                "InitiateOAuth","Initiate OAuth","String","OFF","OFF,REFRESH,GETANDREFRESH","Specifies the process for obtaining or refreshing the OAuth access token, which maintains user access while an authenticated, authorized user is working.","false","OAuth","true","","1","10","AuthScheme=OAuthClient,OAuth","","CATORDINAL=1 CISAUTHCAT","InitiateOAuth","","","",
                "Location","Location","String","","","Specifies the location of a directory containing schema files that define tables, views, and stored procedures. Depending on your service's requirements, this may be expressed as either an absolute path or a relative path.","false","Schema","true","","1","35","","","DEFAULT FOLDERSELECTOR","Location","","","",
                "LogModules","Log Modules","String","","","Specifies the core modules to include in the log file. Use a semicolon-separated list of module names. By default, all modules are logged.","false","Logging","true","","6","30","","","","LogModules","","","",
                "MaxLogFileCount","Max Log File Count","int","-1","","Specifies the maximum number of log files the provider retains. When the limit is reached, the oldest log file is deleted to make space for a new one.","false","Logging","true","","11","30","","","","MaxLogFileCount","","","",
                "MaxLogFileSize","Max Log File Size","String","100MB","","Specifies the maximum size of a single log file in bytes. For example, '10 MB'. When the file reaches the limit, the provider creates a new log file with the date and time appended to the name.","false","Logging","true","","10","30","","","","MaxLogFileSize","","","",
                "MaxPointsPerCall","Max Points Per Call","String","50","","Specifies the maximum number of GraphQL cost points that each call is allowed to consume.","false","","true","","","99","","","","MaxPointsPerCall","","","",
                "MaxRows","Max Rows","int","-1","","Specifies the maximum number of rows returned for queries that do not include either aggregation or GROUP BY.","false","","true","","","99","","","","MaxRows","","","",
                "Other","Other","String","","","Specifies advanced connection properties for specialized scenarios. Use this property only under the guidance of our Support team to address specific issues.","false","","true","","","99","","","","Other","","","",
                "Pagesize","Pagesize","int","-1","","Specifies the maximum number of results the provider requests per page when querying data from Shopify.","false","","true","","","","","","","Pagesize","","","",
                "PointsBufferSize","Points Buffer Size","int","0","","Specifies a point buffer used to increase the calculated wait time for throttling prevention.","false","","true","","","99","","","","PointsBufferSize","","","",
                "ProxyAuthScheme","Proxy Auth Scheme","String","BASIC","BASIC,DIGEST,NONE,NEGOTIATE,NTLM","Specifies the authentication method the provider uses when authenticating to the proxy server specified in the ProxyServer connection property.","false","Proxy","true","","4","26","","","","ProxyAuthScheme","","","",
                "ProxyAutoDetect","Proxy Auto Detect","boolean","True","","Specifies whether the provider checks your system proxy settings for existing proxy server configurations, rather than using a manually specified proxy server.","false","Proxy","true","","1","26","","","","ProxyAutoDetect","","","",
                "ProxyExceptions","Proxy Exceptions","String","","","Specifies a semicolon-separated list of destination hostnames or IPs that are exempt from connecting through the proxy server set in the ProxyServer connection property.","false","Proxy","true","","10","26","","","","ProxyExceptions","","","",
                "ProxyPassword","Proxy Password","String","","","Specifies the password of the user specified in the ProxyUser connection property.","false","Proxy","true","PASSWORD","6","26","","","","ProxyPassword","","","",
                "ProxyPort","Proxy Port","int","80","","Identifies the TCP port on your specified proxy server that has been reserved for routing HTTP traffic to and from the client.","false","Proxy","true","","3","26","","","","ProxyPort","","","",
                "ProxyServer","Proxy Server","String","","","Identifies the hostname or IP address of the proxy server through which you want to route HTTP traffic.","false","Proxy","true","","2","26","","","","ProxyServer","","","",
                "ProxySSLType","Proxy SSL Type","String","AUTO","AUTO,ALWAYS,NEVER,TUNNEL","Specifies the SSL type to use when connecting to the proxy server specified in the ProxyServer connection property.","false","Proxy","true","","7","26","","","","ProxySSLType","","","",
                "ProxyUser","Proxy User","String","","","Provides the username of a user account registered with the proxy server specified in the ProxyServer connection property.","false","Proxy","true","","5","26","","","","ProxyUser","","","",
                "PseudoColumns","Pseudo Columns","String","","","Specifies the pseudocolumns to expose as table columns, expressed as a string in the format 'TableName=ColumnName;TableName=ColumnName'.","false","","true","","","99","","","","PseudoColumns","","","",
                "Readonly","Readonly","boolean","false","","Toggles read-only access to Shopify from the provider.","false","","true","","","99","","","","Readonly","","","",
                "Schema","Schema","String","GRAPHQL-2026-01","GRAPHQL-2026-04,GRAPHQL-2026-01,GRAPHQL-2025-10","Specifies the Shopify API version and schema the provider uses when connecting to your store.","true","Schema","true","","5","35","","","","Schema","UnrequiredBasic","","",
                "Scope","Scope","String","","","Specifies the scope of the authenticating user's access to the application, to ensure they get appropriate access to data.  If a custom OAuth application is needed, this is generally specified at the time the application is created.","false","OAuth","true","","16","10","AuthScheme=OAuthClient,OAuth","","","Scope","","","",
                "ShopURL","Shop URL","String","","","Specifies the full URL of your Shopify store.","true","Authentication","true","","1","1","","","","ShopURL","RequiredBasic","https://yourshopname.myshopify.com","",
                "ShowAggregate","Show Aggregate","String","None","None,PageSize","Specifies whether the provider includes aggregate values in the result set and how they are structured.","false","","true","","","99","","","","ShowAggregate","","","",
                "SSLServerCert","SSL Server Cert","String","","","Specifies the certificate to be accepted from the server when connecting using TLS/SSL.","false","SSL","true","SENSITIVE","11","20","","","MULTILINE","SSLServerCert","","","",
                "Tables","Tables","String","","","Optional setting that restricts the tables reported to a subset of all available tables. For example, Tables=TableA,TableB,TableC .","false","Schema","true","","3","35","","","","Tables","","","",
                "Timeout","Timeout","int","60","","Specifies the maximum time, in seconds, that the provider waits for a server response before throwing a timeout error.","false","","true","","","99","","","ASTERIABASIC","Timeout","","","",
                "UseAsyncAPI","Use Async API","boolean","false","","Specifies whether the provider uses Shopify's asynchronous query workflow directly or only when required by the API.","false","","true","","5","99","","","","UseAsyncAPI","","","",
                "UseBulkAPI","Use Bulk API","boolean","False","","Specifies whether the provider uses Shopify Bulk Operations when querying data. This property is useful when you are querying high-volume datasets, such as thousands of orders, products, or customers and want to optimize performance or reduce the likelihood of API throttling from real-time queries.","false","","true","","1","99","Schema=GraphQL","","","UseBulkAPI","UnrequiredBasic","","",
                "UserDefinedViews","User Defined Views","String","","","Specifies a filepath to a JSON configuration file that defines custom views. The provider automatically detects and uses the views specified in this file.","false","","true","","","","","","","UserDefinedViews","","","",
                "Verbosity","Verbosity","String","1","","Specifies the verbosity level of the log file, which controls the amount of detail logged. Supported values range from 1 to 5.","false","Logging","true","","5","30","","","","Verbosity","","","",
                "Views","Views","String","","","Optional setting that restricts the views reported to a subset of the available tables. For example, Views=ViewA,ViewB,ViewC .","false","Schema","true","","4","35","","","","Views","","","",
                "AutoCache","Auto Cache","boolean","False","","","false","Caching","false","","1","40","","","","AutoCache","","","",
                "CacheConnection","Cache Connection","String","","","","false","Caching","false","","5","40","","","","CacheConnection","","","",
                "CacheLocation","Cache Location","String","","","","false","Caching","false","","10","40","","","FOLDERSELECTOR","CacheLocation","","","",
                "CacheMetadata","Cache Metadata","boolean","False","","","false","Caching","false","","20","40","","","","CacheMetadata","","","",
                "CacheTolerance","Cache Tolerance","int","600","","","false","Caching","false","","15","40","","","","CacheTolerance","","","",
                "CallbackURL","Callback URL","String","","","","false","OAuth","false","","15","10","AuthScheme=OAuth,OAuth2,AzureAD","","CATORDINAL=1","CallbackURL","","","",
                "Logfile","Logfile","String","","","","false","Logging","false","","1","30","","","FILESELECTOR","Logfile","","","",
                "OAuthAccessToken","OAuth Access Token","String","","","","true","OAuth","false","SENSITIVE","5","10","InitiateOAuth=REFRESH,OFF","true","OAUTHREQ UNREQUIREDJITTERBIT CATORDINAL=1  CISAUTHCAT","OAuthAccessToken","","","false",
                "OAuthClientId","OAuth Client Id","String","","","","false","OAuth","false","","3","10","AuthScheme=OAuthClient,OAuth","","OAUTHFIELD UNREQUIREDJITTERBIT CATORDINAL=1 CISAUTHCAT","OAuthClientId","RequiredBasic","","",
                "OAuthClientSecret","OAuth Client Secret","String","","","","false","OAuth","false","SENSITIVE","4","10","AuthScheme=OAuthClient,OAuth","","OAUTHFIELD UNREQUIREDJITTERBIT CATORDINAL=1 CISAUTHCAT","OAuthClientSecret","RequiredBasic","","",
                "OAuthExpiresIn","OAuth Expires In","String","","","","false","OAuth","false","","37","10","AuthScheme=OAuthClient,OAuth","true","CATORDINAL=1 UNREQUIREDJITTERBIT CISAUTHCAT","OAuthExpiresIn","","","false",
                "OAuthRefreshToken","OAuth Refresh Token","String","","","","false","OAuth","false","SENSITIVE","36","10","AuthScheme=OAuthClient,OAuth","true","CATORDINAL=1 UNREQUIREDJITTERBIT CISAUTHCAT","OAuthRefreshToken","","","false",
                "OAuthTokenTimestamp","OAuth Token Timestamp","String","","","","false","OAuth","false","","40","10","AuthScheme=OAuthClient,OAuth","true","CATORDINAL=1 UNREQUIREDJITTERBIT CISAUTHCAT","OAuthTokenTimestamp","","","",
                "OAuthVerifier","OAuth Verifier","String","","","","false","OAuth","false","SENSITIVE","30","10","AuthScheme=OAuthClient,OAuth","","CATORDINAL=1 CISAUTHCAT","OAuthVerifier","","","false",
                "Offline","Offline","boolean","False","","","false","Caching","false","","16","40","","","","Offline","","","",
                "RTK","RTK","String","","","","false","","false","","","99","","","","RTK","","","",
                "AllowNormalizeBitAsBool","Allow Normalize Bit As Bool","boolean","false","","","false","","false","","","","","","","AllowNormalizeBitAsBool","","","",
                "AllowReadOnlyColumnsInUpdate","Allow Read Only Columns In Update","boolean","false","","","false","","false","","","","","","","AllowReadOnlyColumnsInUpdate","","","",
                "AppendZeroSuffixToDecimal","Append Zero Suffix To Decimal","boolean","True","","","false","","false","","","","","","","AppendZeroSuffixToDecimal","","","",
                "AppId","App Id","String","","","","false","","false","","","","","","","AppId","","","",
                "BooleanAsBit","Boolean As Bit","boolean","True","","","false","","false","","","","","","","BooleanAsBit","","","",
                "BooleanColumnSize","Boolean Column Size","String","","","","false","","false","","","","","","","BooleanColumnSize","","","",
                "CacheCommandTimeout","Cache Command Timeout","String","300","","","false","Caching","false","","50","40","","","","CacheCommandTimeout","","","",
                "CacheDbHasPoolingEnabled","Cache Db Has Pooling Enabled","boolean","false","","","false","","false","","","","","","","CacheDbHasPoolingEnabled","","","",
                "CacheOptions","Cache Options","String","","","","false","Caching","false","","53","40","","","","CacheOptions","","","",
                "CacheSchema","Cache Schema","String","","","","false","Caching","false","","25","40","","","","CacheSchema","","","",
                "CacheStatusConnection","Cache Status Connection","String","","","","false","Caching","false","","54","40","","","","CacheStatusConnection","","","",
                "CacheStatusProvider","Cache Status Provider","String","","","","false","Caching","false","","55","40","","","","CacheStatusProvider","","","",
                "CacheTransactionSize","Cache Transaction Size","String","","","","false","Caching","false","","56","40","","","","CacheTransactionSize","","","",
                "Charset","Charset","String","","","","false","","false","","","","","","","Charset","","","",
                "CheckPromptMode","Check Prompt Mode","boolean","True","","","false","","false","","","","","","","CheckPromptMode","","","",
                "Class","Class","String","","","","false","","false","","","","","","","Class","","","",
                "ClientCulture","Client Culture","String","","","","false","","false","","","","","","","ClientCulture","","","",
                "ConnectTimeout","Connect Timeout","String","","","","false","","false","","","","","","","ConnectTimeout","","","",
                "ContentBidiFormatStr","Content Bidi Format Str","String","","","","false","","false","","","","","","","ContentBidiFormatStr","","","",
                "ConvertDatetimeToGMT","Convert Datetime To GMT","boolean","","","","false","","false","","","","","","","ConvertDatetimeToGMT","","","",
                "Culture","Culture","String","","","","false","","false","","","","","","","Culture","","","",
                "CustomizedDefaultCatalogName","Customized Default Catalog Name","String","","","","false","","false","","","","","","","CustomizedDefaultCatalogName","","","",
                "CustomizedDefaultSchemaName","Customized Default Schema Name","String","","","","false","","false","","","","","","","CustomizedDefaultSchemaName","","","",
                "CustomizedLog","Customized Log","String","","","","false","","false","","","","","","","CustomizedLog","","","",
                "Database","Database","String","","","","false","","false","","","","","","","Database","","","",
                "DateStringFormat","Date String Format","String","","","","false","","false","","","","","","","DateStringFormat","","","",
                "DateTimeStringFormat","Date Time String Format","String","","","","false","","false","","","","","","","DateTimeStringFormat","","","",
                "DbTable","Db Table","String","","","","false","Spark","false","","1","51","","","","DbTable","","","",
                "DecimalRoundingMode","Decimal Rounding Mode","String","HalfEven","HalfEven,HalfUp","","false","","false","","","","","","","DecimalRoundingMode","","","",
                "DefaultBinarySize","Default Binary Size","String","","","","false","","false","","","","","","","DefaultBinarySize","","","",
                "DefaultColumnSize","Default Column Size","String","","","","false","","false","","","","","","","DefaultColumnSize","","","",
                "DefaultDecimalPrecision","Default Decimal Precision","String","","","","false","","false","","","","","","","DefaultDecimalPrecision","","","",
                "DefaultDecimalScale","Default Decimal Scale","String","","","","false","","false","","","","","","","DefaultDecimalScale","","","",
                "DefaultLongVarcharColumnSize","Default Long Varchar Column Size","String","","","","false","","false","","","","","","","DefaultLongVarcharColumnSize","","","",
                "DefaultTimestampScale","Default Timestamp Scale","String","","","","false","","false","","","","","","","DefaultTimestampScale","","","",
                "DisableTelemetry","Disable Telemetry","String","","","","false","","false","","","","","","","DisableTelemetry","","","",
                "Driver","Driver","String","","","","false","","false","","","","","","","Driver","","","",
                "DriverConfigOnly","Driver Config Only","String","","","","false","","false","","","","","","","DriverConfigOnly","","","",
                "EmptyDateValue","Empty Date Value","String","","","","false","","false","","","","","","","EmptyDateValue","","","",
                "EnabledScriptTypes","Enabled Script Types","String","","","","false","","false","","","99","","","","EnabledScriptTypes","","","",
                "EnableExecSpSchemaOnlyQuery","Enable Exec Sp Schema Only Query","boolean","false","","","false","","false","","","","","","","EnableExecSpSchemaOnlyQuery","","","",
                "EnableLooseCriteriaEvaluation","Enable Loose Criteria Evaluation","boolean","false","","","false","","false","","","","","","","EnableLooseCriteriaEvaluation","","","",
                "EnableMultipeSyncs","Enable Multipe Syncs","boolean","false","","","false","","false","","","","","","","EnableMultipeSyncs","","","",
                "EnablePowerBICriteriaModifier","Enable Power BI Criteria Modifier","boolean","false","","","false","","false","","","","","","","EnablePowerBICriteriaModifier","","","",
                "EncAlgo","Enc Algo","String","","","","false","","false","","","","","","","EncAlgo","","","",
                "EncIV","Enc IV","String","","","","false","","false","","","","","","","EncIV","","","",
                "EncKey","Enc Key","String","","","","false","","false","","","","","","","EncKey","","","",
                "EncKeyLen","Enc Key Len","String","","","","false","","false","","","","","","","EncKeyLen","","","",
                "ExcludeEmbeddedSchemas","Exclude Embedded Schemas","boolean","False","","","false","","false","","","","","","","ExcludeEmbeddedSchemas","","","",
                "ExecuteStoredProcForSchema","Execute Stored Proc For Schema","boolean","True","","","false","","false","","","","","","","ExecuteStoredProcForSchema","","","",
                "FetchSize","Fetch Size","int","","","","false","Spark","false","","3","51","","","","FetchSize","","","",
                "HideConnectionStringInLog","Hide Connection String In Log","boolean","False","","","false","","false","","","","","","","HideConnectionStringInLog","","","",
                "HideCustomerDataInExceptions","Hide Customer Data In Exceptions","boolean","False","","","false","","false","","","","","","","HideCustomerDataInExceptions","","","",
                "HideProperties","Hide Properties","String","","","","false","","false","","","99","","","","HideProperties","","","",
                "HTTPVersion","HTTP Version","String","1.1","","","false","","false","","","99","","","","HTTPVersion","","","",
                "IdentifierQuoteString","Identifier Quote String","String","","","","false","","false","","","","","","","IdentifierQuoteString","","","",
                "IgnoreTypeErrors","Ignore Type Errors","String","","","","false","","false","","","","","","","IgnoreTypeErrors","","","",
                "IgnoreTypes","Ignore Types","String","","","","false","","false","","","","","","","IgnoreTypes","","","",
                "IncludeSpResultColumns","Include Sp Result Columns","boolean","False","","","false","","false","","","","","","","IncludeSpResultColumns","","","",
                "IncludeSynonyms","Include Synonyms","String","","","","false","","false","","","","","","","IncludeSynonyms","","","",
                "InvariantDecimalString","Invariant Decimal String","boolean","False","","","false","","false","","","","","","","InvariantDecimalString","","","",
                "Jar","Jar","String","","","","false","","false","","","","","","","Jar","","","",
                "JavaTrustStorePassword","Java Trust Store Password","String","","","","false","","false","","","","","","","JavaTrustStorePassword","","","",
                "JavaTrustStorePath","Java Trust Store Path","String","","","","false","","false","","","","","","","JavaTrustStorePath","","","",
                "JavaTrustStoreProvider","Java Trust Store Provider","String","","","","false","","false","","","","","","","JavaTrustStoreProvider","","","",
                "JavaTrustStoreType","Java Trust Store Type","String","","","","false","","false","","","","","","","JavaTrustStoreType","","","",
                "JdbcDriverClassName","Jdbc Driver Class Name","String","","","","false","","false","","","","","","","JdbcDriverClassName","","","",
                "JdbcURL","Jdbc URL","String","","","","false","","false","","","","","","","JdbcURL","","","",
                "LogPrefix","Log Prefix","String","","","","false","Logging","false","","20","30","","","","LogPrefix","","","",
                "MaxBinarySize","Max Binary Size","String","","","","false","","false","","","","","","","MaxBinarySize","","","",
                "MaxKeyColumnSize","Max Key Column Size","String","","","","false","","false","","","","","","","MaxKeyColumnSize","","","",
                "MaxPrecision","Max Precision","String","","","","false","","false","","","","","","","MaxPrecision","","","",
                "MaxThreads","Max Threads","String","2","","","false","","false","","","","","","","MaxThreads","","","",
                "MetadataBidiFormatStr","Metadata Bidi Format Str","String","","","","false","","false","","","","","","","MetadataBidiFormatStr","","","",
                "MetadataSources","Metadata Sources","String","ALL","ALL,User","","false","","false","","","","","","","MetadataSources","","","",
                "MinimumDateTime","Minimum Date Time","boolean","","","","false","","false","","","","","","","MinimumDateTime","","","",
                "OAuthEncryptKey","OAuth Encrypt Key","String","","","","false","OAuth","false","SENSITIVE","60","10","","","","OAuthEncryptKey","","","",
                "OAuthGrantType","OAuth Grant Type","String","CODE","CODE,CLIENT,PASSWORD,IMPLICIT,SAML_1","","false","OAuth","false","","20","10","AuthScheme=OAuthClient,OAuth","","CATORDINAL=1 CISAUTHCAT","OAuthGrantType","","","",
                "OAuthRefreshContext","OAuth Refresh Context","String","","","","false","OAuth","false","","","","","true","","OAuthRefreshContext","","","",
                "OdaDriverClass","Oda Driver Class","String","","","","false","","false","","","","","","","OdaDriverClass","","","",
                "OdaJndiName","Oda Jndi Name","String","","","","false","","false","","","","","","","OdaJndiName","","","",
                "OdaPassword","Oda Password","String","","","","false","","false","PASSWORD","","","","","","OdaPassword","","","",
                "OdaPropertyConfigId","Oda Property Config Id","String","","","","false","","false","","","","","","","OdaPropertyConfigId","","","",
                "OdaURL","Oda URL","String","","","","false","","false","","","","","","","OdaURL","","","",
                "OdaUser","Oda User","String","","","","false","","false","","","","","","","OdaUser","","","",
                "OEMKey","OEM Key","String","","","","false","","false","SENSITIVE","","","","","","OEMKey","","","",
                "Password","Password","String","","","","false","","false","PASSWORD","","","","","","Password","","","",
                "PlatformSSLValidatorMode","Platform SSL Validator Mode","String","ChainAndHostname","ChainAndHostname,ChainOnly,None","","false","","false","","","","","","","PlatformSSLValidatorMode","","","",
                "PLI","PLI","String","","","","false","","false","SENSITIVE","","","","","","PLI","","","",
                "PreferredDateFormats","Preferred Date Formats","String","","","","false","","false","","","","","","","PreferredDateFormats","","","",
                "PreferredTimeFormats","Preferred Time Formats","String","","","","false","","false","","","","","","","PreferredTimeFormats","","","",
                "PreloadDataLocation","Preload Data Location","String","","","","false","","false","","","","","","FILESELECTOR","PreloadDataLocation","","","",
                "Prompt","Prompt","String","","","","false","","false","","","","","","","Prompt","","","",
                "ProviderPermissions","Provider Permissions","String","All","","","false","","false","","","","","","","ProviderPermissions","","","",
                "PWD","PWD","String","","","","false","","false","PASSWORD","","","","","","PWD","","","",
                "Query","Query","String","","","","false","Spark","false","","2","51","","","","Query","","","",
                "QueryCache","Query Cache","String","","","","false","Caching","false","","57","40","","","","QueryCache","","","",
                "QueryEngineMode","Query Engine Mode","String","CaseInsensitive","CaseInsensitive,CaseSensitive","","false","","false","","","","","","","QueryEngineMode","","","",
                "RefreshMetadataOnSchemaDiscovery","Refresh Metadata On Schema Discovery","boolean","False","","","false","","false","","","","","","","RefreshMetadataOnSchemaDiscovery","","","",
                "RemarksReporting","Remarks Reporting","String","","","","false","","false","","","","","","","RemarksReporting","","","",
                "ReplaceInvalidDatesWithNull","Replace Invalid Dates With Null","boolean","False","","","false","","false","","","","","","","ReplaceInvalidDatesWithNull","","","",
                "ReplaceInvalidValuesWithNull","Replace Invalid Values With Null","boolean","False","","","false","","false","","","","","","","ReplaceInvalidValuesWithNull","","","",
                "ReplicateIgnoreDeletedErrors","Replicate Ignore Deleted Errors","boolean","False","","","false","Caching","false","","58","40","","","","ReplicateIgnoreDeletedErrors","","","",
                "ReplicateInterval","Replicate Interval","String","","","","false","Caching","false","","59","40","","","","ReplicateInterval","","","",
                "ReplicateStartDate","Replicate Start Date","String","","","","false","Caching","false","","60","40","","","","ReplicateStartDate","","","",
                "ReportMetadataExceptions","Report Metadata Exceptions","String","None","None,Fatal,All","","false","","false","","","","","","","ReportMetadataExceptions","","","",
                "ReturnCatalog","Return Catalog","boolean","","","","false","","false","","","","","","","ReturnCatalog","","","",
                "ReturnSchema","Return Schema","boolean","","","","false","","false","","","","","","","ReturnSchema","","","",
                "ReturnViewsAsTables","Return Views As Tables","String","","","","false","","false","","","","","","","ReturnViewsAsTables","","","",
                "RowScanDepth","Row Scan Depth","int","50","","","false","","false","","","","","","","RowScanDepth","","","",
                "RowSetBuffer","Row Set Buffer","String","Memory","Memory,Disk","","false","","false","","","","","","","RowSetBuffer","","","",
                "SchemaCacheDuration","Schema Cache Duration","String","3600","","","false","","false","","","","","","","SchemaCacheDuration","","","",
                "SelectMethod","Select Method","String","","","","false","","false","","","","","","","SelectMethod","","","",
                "Serialization.Format","Serialization.Format","String","","","","false","Spark","false","","4","51","","","","Serialization.Format","","","",
                "SetBigStringTryClob","Set Big String Try Clob","boolean","","","","false","","false","","","","","","","SetBigStringTryClob","","","",
                "SQLDBMSName","SQLDBMS Name","String","","","","false","","false","","","","","","","SQLDBMSName","","","",
                "SSLCert","SSL Cert","String","","","","false","","false","SENSITIVE","","","","","MULTILINE","SSLCert","","","",
                "SupportAccessLinkedMode","Support Access Linked Mode","boolean","True","","","false","","false","","","","","","","SupportAccessLinkedMode","","","",
                "SupportEnhancedSQL","Support Enhanced SQL","boolean","true","","","false","","false","","","99","","","","SupportEnhancedSQL","","","",
                "SupportNativeDataType","Support Native Data Type","boolean","False","","","false","","false","","","","","","","SupportNativeDataType","","","",
                "SupportsCatalogsInTableDefinitions","Supports Catalogs In Table Definitions","boolean","False","","","false","","false","","","","","","","SupportsCatalogsInTableDefinitions","","","",
                "SupportsSchemasInTableDefinitions","Supports Schemas In Table Definitions","boolean","False","","","false","","false","","","","","","","SupportsSchemasInTableDefinitions","","","",
                "TestPooledConnection","Test Pooled Connection","boolean","False","","","false","","false","","","99","","","","TestPooledConnection","","","",
                "ThrowsKeyNotFound","Throws Key Not Found","boolean","false","","","false","","false","","","","","","","ThrowsKeyNotFound","","","",
                "TimeStringFormat","Time String Format","String","","","","false","","false","","","","","","","TimeStringFormat","","","",
                "TokenStoreContext","Token Store Context","String","","","","false","OAuth","false","","","","","","","TokenStoreContext","","","",
                "TransactionAsBatch","Transaction As Batch","boolean","false","","","false","","false","","","","","","","TransactionAsBatch","","","",
                "UID","UID","String","","","","false","","false","","","","","","","UID","","","",
                "URL","URL","String","","","","false","Authentication","false","","2","1","","","","URL","","","",
                "UseCacheInAccessLinkedMode","Use Cache In Access Linked Mode","String","","","","false","","false","","","","","","","UseCacheInAccessLinkedMode","","","",
                "UseColumnLabelAsColumnName","Use Column Label As Column Name","boolean","false","","","false","","false","","","","","","","UseColumnLabelAsColumnName","","","",
                "UseInternalSecurityAPI","Use Internal Security API","boolean","","","","false","","false","","","","","","","UseInternalSecurityAPI","","","",
                "UsePlatformSSLValidator","Use Platform SSL Validator","boolean","","","","false","","false","","","","","","","UsePlatformSSLValidator","","","",
                "User","User","String","","","","false","","false","","","","","","","User","","","",
                "UserAgent","User Agent","String","","","","false","","false","","","","","","","UserAgent","","","",
                "UserId","User Id","String","","","","false","","false","","","","","","","UserId","","","",
                "Username","Username","String","","","","false","","false","","","","","","","Username","","","",
                "UserViewsSchemaName","User Views Schema Name","String","","","","false","","false","","","","","","","UserViewsSchemaName","","","",
                "ValidateStoredProcedureParameters","Validate Stored Procedure Parameters","boolean","True","","","false","","false","","","","","","","ValidateStoredProcedureParameters","","","",
                "WebServerTimeout","Web Server Timeout","int","120","","","false","OAuth","false","","","","","","","WebServerTimeout","","",""
        };
        // Storing the array before returning is what lets the next call leave at the null check.
        // Without this line, each call would rebuild an identical table and hand back a different
        // array object, so callers comparing references would no longer see the same one, and
        // writes made by one caller would not reach later callers.
        cachedProperties = properties;
        // Returns the local variable rather than reading the field again. Both point to the same
        // array, so the first call and every later call on this instance hand back one and the
        // same object.
        return properties;
    }
}
