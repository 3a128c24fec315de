package shopifyadmin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import graphql.ExecutionResult;
import graphql.language.Document;
import graphql.validation.ValidationError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Shopify's Admin API (test use only): the HTTP side, on 127.0.0.1. It serves
 * <pre>
 *   POST {shop}/admin/api/{version}/graphql.json   Admin GraphQL (X-Shopify-Access-Token, or Basic auth with the token as password)
 *   POST {shop}/api/{version}/graphql.json         Storefront GraphQL (X-Shopify-Storefront-Access-Token)
 *   GET  {shop}/admin/oauth/authorize              redirects to redirect_uri with a code
 *   POST {shop}/admin/oauth/access_token           code, refresh_token and client_credentials grants
 *   POST /staged-uploads                           multipart upload to a target from stagedUploadsCreate
 *   GET  /bulk-results/{file}.jsonl                the result of a bulk operation
 * </pre>
 * Queries are charged Shopify's cost against a leaking bucket and answered "Throttled" when the
 * bucket holds less than they cost.
 */
public final class AdminServer
{
    private static final Pattern GRAPHQL = Pattern.compile(".*?/(admin/)?api/([^/]+)/graphql\\.json");
    private static final int SINGLE_QUERY_MAX = 1000;

    private final HttpServer http;
    private final Graph graph;
    /** access token -> [scopes (List), expiry millis or 0 (Long), refresh token or null] */
    private final Map<String, Object[]> tokens = new ConcurrentHashMap<>();
    /** refresh token -> access token */
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** authorization code -> scopes */
    private final Map<String, List<String>> codes = new ConcurrentHashMap<>();
    private double maximumAvailable = 2000, restoreRate = 100, available = 2000;
    private long lastRefill = System.currentTimeMillis();

    private AdminServer(int port, String accessToken, String schema, Map<String, Object> seed) throws IOException
    {
        graph = new Graph(schema, seed);
        tokens.put(accessToken, new Object[] {graph.app.get("scopes"), 0L, null});
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "shopify-admin-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /**
     * Starts the stand-in on 127.0.0.1:port (0 picks a free port) accepting accessToken, with the
     * data of the seed file (null: seed.json beside the schema).
     */
    @SuppressWarnings("unchecked")
    public static AdminServer start(int port, String accessToken, String seedFile) throws IOException
    {
        String seed = seedFile == null ? resource("seed.json") : Files.readString(Path.of(seedFile));
        return new AdminServer(port, accessToken, resource("admin.graphqls"), (Map<String, Object>)Json.parse(seed));
    }

    /** From the test classpath, else from stubs/shopify-admin under the working directory. */
    private static String resource(String name) throws IOException
    {
        try (InputStream in = AdminServer.class.getResourceAsStream("/" + name))
        {
            if (in != null)
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return Files.readString(Path.of("stubs", "shopify-admin", name));
    }

    public int port()
    {
        return http.getAddress().getPort();
    }

    public void stop()
    {
        http.stop(0);
    }

    /** Sets the cost bucket (Shopify's figures are 2000 and 100 a second) and fills it. */
    public synchronized void throttle(double maximum, double perSecond)
    {
        maximumAvailable = available = maximum;
        restoreRate = perSecond;
        lastRefill = System.currentTimeMillis();
    }

    private int serverErrors;

    /** Test switch: a bulk operation runs for that many milliseconds before it completes. */
    public void bulkRunTime(long millis)
    {
        synchronized (graph)
        {
            graph.bulkRunMillis = millis;
        }
    }

    /** Test switch: the next count queries are answered with Shopify's INTERNAL_SERVER_ERROR. */
    public synchronized void serverErrors(int count)
    {
        serverErrors = count;
    }

    private void handle(HttpExchange ex) throws IOException
    {
        try
        {
            String path = ex.getRequestURI().getPath();
            Matcher m = GRAPHQL.matcher(path);
            if (m.matches() && ex.getRequestMethod().equals("POST"))
                graphql(ex, m.group(1) == null, m.group(2));
            else if (path.endsWith("/admin/oauth/authorize"))
                authorize(ex);
            else if (path.endsWith("/admin/oauth/access_token") && ex.getRequestMethod().equals("POST"))
                accessToken(ex);
            else if (path.equals("/staged-uploads") && ex.getRequestMethod().equals("POST"))
                upload(ex);
            else if (path.startsWith("/bulk-results/") && result(path.substring(14)) != null)
                send(ex, 200, "application/jsonl", result(path.substring(14)));
            else
                send(ex, 404, "application/json", "{\"errors\":\"Not Found\"}");
        }
        catch (RuntimeException e)
        {
            send(ex, 500, "application/json", Json.write(Map.of("errors", List.of(Map.of("message", "Internal Server Error: " + e,
                "extensions", Map.of("code", "INTERNAL_SERVER_ERROR"))))));
        }
    }

    private String result(String file)
    {
        synchronized (graph)
        {
            return graph.results.get(file);
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException
    {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(b);
        }
    }

    /** The base the stand-in is reached at, as the client addressed it. */
    private static String base(HttpExchange ex)
    {
        return "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
    }

    /** The scopes of a valid admin token, or null. */
    private List<?> adminScopes(HttpExchange ex)
    {
        String token = ex.getRequestHeaders().getFirst("X-Shopify-Access-Token");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (token == null && auth != null && auth.startsWith("Basic "))
        {
            String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            token = pair.length == 2 && !pair[0].isEmpty() ? pair[1] : null;
        }
        Object[] t = token == null ? null : tokens.get(token);
        if (t == null || (Long)t[1] != 0 && (Long)t[1] < System.currentTimeMillis())
            return null;
        return (List<?>)t[0];
    }

    @SuppressWarnings("unchecked")
    private void graphql(HttpExchange ex, boolean storefront, String version) throws IOException
    {
        ex.getResponseHeaders().set("X-Shopify-API-Version", version);
        List<?> scopes = adminScopes(ex);
        if (storefront)
        {
            String t = ex.getRequestHeaders().getFirst("X-Shopify-Storefront-Access-Token");
            synchronized (graph)
            {
                scopes = graph.all("StorefrontAccessToken").stream().anyMatch(o -> o.get("accessToken").equals(t)) ? List.of() : null;
            }
            if (scopes == null)
            {
                send(ex, 401, "application/json", "{\"errors\":[{\"message\":\"Invalid Storefront access token\",\"extensions\":{\"code\":\"UNAUTHORIZED\"}}]}");
                return;
            }
        }
        else if (scopes == null)
        {
            send(ex, 401, "application/json", "{\"errors\":\"[API] Invalid API key or access token (unrecognized login or wrong password)\"}");
            return;
        }
        Map<String, Object> body;
        try
        {
            body = (Map<String, Object>)Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (body.get("graphQLParams") instanceof Map)
                body = (Map<String, Object>)body.get("graphQLParams");
        }
        catch (RuntimeException e)
        {
            send(ex, 400, "application/json", Json.write(Map.of("errors", List.of(Map.of("message", e.getMessage())))));
            return;
        }
        String query = (String)body.get("query");
        String operationName = (String)body.get("operationName");
        Map<String, Object> variables = body.get("variables") instanceof Map ? (Map<String, Object>)body.get("variables") : Map.of();
        Document doc;
        List<Object> errors = new ArrayList<>();
        try
        {
            doc = graph.parse(query == null ? "" : query);
            for (ValidationError v : graph.validate(doc))
                errors.add(error(v.getMessage(), "undefinedField"));
        }
        catch (RuntimeException e)
        {
            doc = null;
            errors.add(error(e.getMessage(), "syntaxError"));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        if (!errors.isEmpty())
        {
            answer.put("errors", errors);
            send(ex, 200, "application/json", Json.write(answer));
            return;
        }
        synchronized (this)
        {
            if (serverErrors > 0)
            {
                serverErrors--;
                answer.put("errors", List.of(error("Internal error. Looks like something went wrong on our end.", "INTERNAL_SERVER_ERROR")));
                send(ex, 200, "application/json", Json.write(answer));
                return;
            }
        }
        int cost = graph.cost(doc, operationName, variables);
        Map<String, Object> status;
        boolean allowed;
        synchronized (this)
        {
            long now = System.currentTimeMillis();
            available = Math.min(maximumAvailable, available + (now - lastRefill) / 1000.0 * restoreRate);
            lastRefill = now;
            allowed = cost <= SINGLE_QUERY_MAX && cost <= available;
            if (allowed)
                available -= cost;
            status = new LinkedHashMap<>();
            status.put("maximumAvailable", maximumAvailable);
            status.put("currentlyAvailable", (int)available);
            status.put("restoreRate", restoreRate);
        }
        Map<String, Object> costInfo = new LinkedHashMap<>();
        costInfo.put("requestedQueryCost", cost);
        costInfo.put("actualQueryCost", allowed ? cost : null);
        costInfo.put("throttleStatus", status);
        if (cost > SINGLE_QUERY_MAX)
            answer.put("errors", List.of(error("Query cost is " + cost + ", which exceeds the single query max cost limit (" + SINGLE_QUERY_MAX
                + ").\n\nSee https://shopify.dev/concepts/about-apis/rate-limits for more information on how the\ncost of a query is calculated.", "MAX_COST_EXCEEDED")));
        else if (!allowed)
            answer.put("errors", List.of(error("Throttled", "THROTTLED")));
        else
        {
            Map<String, Object> context = new LinkedHashMap<>();
            context.put("base", base(ex));
            context.put("scopes", scopes);
            ExecutionResult r = graph.execute(query, operationName, variables, context);
            answer.putAll(r.toSpecification());
        }
        answer.put("extensions", Map.of("cost", costInfo));
        send(ex, 200, "application/json", Json.write(answer));
    }

    private static Map<String, Object> error(String message, String code)
    {
        return Map.of("message", message, "extensions", Map.of("code", code));
    }

    // ---------------------------------------------------------------- OAuth

    private static Map<String, String> params(HttpExchange ex) throws IOException
    {
        Map<String, String> p = new LinkedHashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String query = ex.getRequestURI().getRawQuery();
        if (body.startsWith("{"))
            ((Map<?, ?>)Json.parse(body)).forEach((k, v) -> p.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
        else
            query = query == null ? body : query + "&" + body;
        if (query != null)
            for (String pair : query.split("&"))
                if (!pair.isEmpty())
                {
                    String[] kv = pair.split("=", 2);
                    p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
        return p;
    }

    private static String enc(String s)
    {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** No login page: the shop owner always approves, and the browser goes back with a code. */
    @SuppressWarnings("unchecked")
    private void authorize(HttpExchange ex) throws IOException
    {
        Map<String, String> p = params(ex);
        if (!String.valueOf(graph.app.get("apiKey")).equals(p.get("client_id")))
        {
            send(ex, 400, "text/plain", "Oauth error invalid_request: The client_id is not valid for this shop.");
            return;
        }
        // Shopify accepts only a redirect_uri listed for the app, while this stub takes any
        // non-empty one.
        String redirect = p.getOrDefault("redirect_uri", "");
        if (redirect.isEmpty())
        {
            send(ex, 400, "text/plain", "Oauth error invalid_request: The redirect_uri is missing.");
            return;
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        List<String> scopes = p.get("scope") == null ? (List<String>)graph.app.get("scopes") : Arrays.asList(p.get("scope").split("\\s*,\\s*"));
        codes.put(code, scopes);
        // Shopify's redirect also carries an hmac parameter computed with the app's client secret;
        // this stub adds none.
        String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + "&shop=" + enc(ex.getRequestHeaders().getFirst("Host"))
            + (p.get("state") == null ? "" : "&state=" + enc(p.get("state"))) + "&timestamp=" + System.currentTimeMillis() / 1000;
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/html", "<html><body>You are being <a href=\"" + location + "\">redirected</a>.</body></html>");
    }

    private long tokenLifetime = 3600;

    /** Test switch: the seconds that the tokens the code and refresh grants issue from now on live. */
    public void tokenLifetime(long seconds)
    {
        tokenLifetime = seconds;
    }

    private void accessToken(HttpExchange ex) throws IOException
    {
        Map<String, String> p = params(ex);
        if (!String.valueOf(graph.app.get("apiKey")).equals(p.get("client_id")) || !String.valueOf(graph.app.get("clientSecret")).equals(p.get("client_secret")))
        {
            oauthError(ex, 401, "invalid_client", "Client credentials are invalid");
            return;
        }
        String grant = p.getOrDefault("grant_type", "authorization_code");
        List<?> scopes;
        boolean expiring;
        if (grant.startsWith("refresh"))
        {
            String old = p.get("refresh_token") == null ? null : refreshTokens.remove(p.get("refresh_token"));
            if (old == null)
            {
                oauthError(ex, 400, "invalid_grant", "The refresh token is invalid or has expired");
                return;
            }
            scopes = (List<?>)tokens.remove(old)[0];
            expiring = true;
        }
        else if (grant.startsWith("client"))
        {
            scopes = (List<?>)graph.app.get("scopes");
            expiring = true;
        }
        else
        {
            scopes = p.get("code") == null ? null : codes.remove(p.get("code"));
            if (scopes == null)
            {
                oauthError(ex, 400, "invalid_request", "The authorization code was not found or was already used");
                return;
            }
            expiring = "1".equals(p.get("expiring"));
        }
        String token = "shpat_" + UUID.randomUUID().toString().replace("-", "");
        String refresh = expiring && !grant.startsWith("client") ? "shprt_" + UUID.randomUUID().toString().replace("-", "") : null;
        long expiresIn = grant.startsWith("client") ? 86399 : tokenLifetime;
        tokens.put(token, new Object[] {scopes, expiring ? System.currentTimeMillis() + expiresIn * 1000 : 0L, refresh});
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", token);
        answer.put("scope", String.join(",", scopes.stream().map(String::valueOf).toArray(String[]::new)));
        if (expiring)
            answer.put("expires_in", expiresIn);
        if (refresh != null)
        {
            refreshTokens.put(refresh, token);
            answer.put("refresh_token", refresh);
            // The answer announces that the refresh token expires after 90 days, but unlike
            // Shopify the stub never checks that age. The token stays usable until one refresh
            // grant removes it.
            answer.put("refresh_token_expires_in", 7776000);
        }
        send(ex, 200, "application/json", Json.write(answer));
    }

    private static void oauthError(HttpExchange ex, int status, String error, String description) throws IOException
    {
        send(ex, status, "application/json", Json.write(Map.of("error", error, "error_description", description)));
    }

    // ---------------------------------------------------------------- staged uploads

    /** A multipart form POST, as to a cloud storage bucket: the key field names the target. */
    private void upload(HttpExchange ex) throws IOException
    {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (b < 0)
        {
            send(ex, 400, "application/xml", "<Error><Code>InvalidArgument</Code><Message>Expected a multipart form.</Message></Error>");
            return;
        }
        String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        for (String part : body.split(Pattern.quote(boundary)))
        {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
            if (name.find())
            {
                String value = part.substring(split + 4);
                fields.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
            }
        }
        String key = fields.get("key");
        // Only the key and file fields are checked here. The storage services behind Shopify's
        // staged upload targets also validate the form's signed policy fields.
        if (key == null || !graph.uploads.containsKey(key) || !fields.containsKey("file"))
        {
            send(ex, 403, "application/xml", "<Error><Code>AccessDenied</Code><Message>Invalid key or missing file.</Message></Error>");
            return;
        }
        synchronized (graph)
        {
            graph.uploads.put(key, new String(fields.get("file").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        if (!"201".equals(fields.get("success_action_status")))
        {
            send(ex, 204, "application/xml", "");
            return;
        }
        send(ex, 201, "application/xml", "<?xml version='1.0' encoding='UTF-8'?><PostResponse><Location>" + base(ex) + "staged-uploads/" + key
            + "</Location><Bucket>staged-uploads</Bucket><Key>" + key + "</Key><ETag>\"" + Integer.toHexString(fields.get("file").hashCode()) + "\"</ETag></PostResponse>");
    }
}
