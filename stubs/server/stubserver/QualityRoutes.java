package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ad-quality service the engine of com.mibefen.sdk (p.haeg.ads) talks to:
 * - blocking configuration (RemoteConfigLoader): GET https://cdn.adconfig.example/{apiKey}/config.json
 *   answers the publisher's configuration: the engine's endpoints ("apiUrl" and the *Endpoint
 *   keys), sampling rates and the blocking rules: "domains" (URL rules) and "clkDomains"
 *   (iframe rules), keyed by the character-reversed domain, the value "1#reason" blocks and
 *   "0#reason" only reports (BlockMatch);
 * - SDK configuration (SdkConfigRequest): GET /api/sdk_config/android answers {"json": the
 *   URL-encoded SDK config}: "adSdks" and "mediations" sections per network, "adapters",
 *   "native_ad_support", "ad_default_size" and limits (SdkConfig, AdapterManager, DefaultAdSizes);
 * - the wrapper script (GeoedgeSdkLoader): GET https://rumcdn.geoedge.be/sdk/v1/sdk.min.js;
 * - init, report, stats, event and debug posts (InitRequest, ReportRequest, StatsRequest,
 *   CrashReportRequest, DebugCrashReportRequest): form-encoded bodies (key=…&imp=…) as the engine
 *   sends them, kept per endpoint in arrival order and answered {"success":true} for a known key.
 * Publishers are known by API key; an unknown key gets 403, which the SDK reads as an inactive
 * account. answerErrors(true) makes every call fail with 500, as a broken service would.
 */
public final class QualityRoutes implements Routes {
    private static final String CONFIG_HOST = "cdn.adconfig.example";
    private static final String WRAPPER_HOST = "rumcdn.geoedge.be";
    /** Gateways named by the engine's built-in defaults; the configuration points the engine at the first. */
    private static final String[] API_HOSTS = {
            "gw.example", "gw.sdkapi.example", "gw.ads-gateway.example", "gw.adservice.example", "gateway.example" };
    /** The API key of the one publisher account this service knows. */
    public static final String API_KEY = "YOUR_GEOEDGE_API_KEY";
    /** A domain the account's rules block; reason 7 is the blocked-domain reason. */
    public static final String BLOCKED_DOMAIN = "bad-ads.example";

    private static volatile boolean failing;

    /** Blocking rules per account: domain to rule value ("1#reason" blocks, "0#reason" reports). */
    private final Map<String, Map<String, String>> rules = new LinkedHashMap<>();
    /** Posts received per endpoint (init, report, stats, ...): their form fields, in arrival order. */
    public static final Map<String, List<Map<String, String>>> POSTS = new ConcurrentHashMap<>();

    public QualityRoutes() {
        Map<String, String> accountRules = new LinkedHashMap<>();
        accountRules.put(BLOCKED_DOMAIN, "1#7");
        accountRules.put("tracking.example", "0#3");
        rules.put(API_KEY, accountRules);
    }

    /** Switches the error answer on or off for every call of this service. */
    public static void answerErrors(boolean on) {
        failing = on;
    }

    @Override
    public String[] hosts() {
        String[] hosts = new String[API_HOSTS.length + 2];
        hosts[0] = CONFIG_HOST;
        hosts[1] = WRAPPER_HOST;
        System.arraycopy(API_HOSTS, 0, hosts, 2, API_HOSTS.length);
        return hosts;
    }

    @Override
    public void register(StubServer server) {
        server.route(CONFIG_HOST, "/", this::blockingConfig);
        server.route(WRAPPER_HOST, "/sdk/", this::wrapper);
        for (String host : API_HOSTS) {
            server.route(host, "/api/sdk_config/", this::sdkConfig);
            server.route(host, "/api/", this::post);
        }
    }

    private static StubServer.Reply error(int status, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("success", false);
        json.addProperty("message", message);
        return StubServer.Reply.json(status, json.toString());
    }

    private StubServer.Reply blockingConfig(StubServer.Req req) {
        if (failing) return error(500, "service unavailable");
        String[] parts = req.path.split("/");
        if (!"GET".equals(req.method) || parts.length != 3 || !"config.json".equals(parts[2])) {
            return error(404, "no such config");
        }
        Map<String, String> accountRules = rules.get(parts[1]);
        if (accountRules == null) return error(403, "unknown or inactive account");

        JsonObject config = new JsonObject();
        config.addProperty("apiUrl", "//" + API_HOSTS[0] + "/api/");
        config.addProperty("initEndpoint", "init");
        config.addProperty("sdkConfigEndpoint", "sdk_config");
        config.addProperty("reportEndpoint", "report");
        config.addProperty("statsEndpoint", "stats");
        config.addProperty("evEndpoint", "event");
        config.addProperty("dbgEndpoint", "debug");
        config.addProperty("mobileCngDelay", 72 * 3600000L);
        config.addProperty("b_ver", String.valueOf(accountRules.size()));
        config.addProperty("accountType", "publisher");
        config.addProperty("cdn", "https://" + CONFIG_HOST + "/" + parts[1] + "/");
        config.addProperty("isc", "0");
        config.addProperty("samplePercent", "0");
        config.addProperty("impSampleRate", "0");
        config.addProperty("statRate", "0");
        config.addProperty("nativeSamplePercent", 0);
        JsonObject domains = new JsonObject();
        for (Map.Entry<String, String> rule : accountRules.entrySet()) {
            domains.addProperty(new StringBuilder(rule.getKey()).reverse().toString(), rule.getValue());
        }
        config.add("domains", domains);
        config.add("clkDomains", domains.deepCopy());
        return StubServer.Reply.json(200, config.toString());
    }

    private StubServer.Reply sdkConfig(StubServer.Req req) {
        if (failing) return error(500, "service unavailable");
        if (!"GET".equals(req.method) || !req.path.endsWith("/android")) return error(404, "no such platform");

        JsonObject config = new JsonObject();
        JsonObject adSdks = new JsonObject();
        JsonObject mediations = new JsonObject();
        for (String network : new String[]{"gam", "admob"}) {
            JsonObject sections = new JsonObject();
            JsonObject mediation = new JsonObject();
            for (String format : new String[]{"banner", "interstitial", "rewarded", "native"}) {
                JsonObject section = new JsonObject();
                section.add("wv", depth(6));
                section.add("urls", depth(8));
                JsonObject tag = depth(8);
                tag.addProperty("me", 3);
                JsonArray keys = new JsonArray();
                keys.add("ad_unit_id");
                keys.add("html");
                tag.add("keys", keys);
                tag.addProperty("value", "html");
                section.add("tag", tag);
                section.add("data", tag.deepCopy());
                sections.add(format, section);
                mediation.add(format, depth(2));
            }
            adSdks.add(network, sections);
            mediations.add(network, mediation);
        }
        config.add("adSdks", adSdks);
        config.add("mediations", mediations);

        JsonArray adapters = new JsonArray();
        for (String format : new String[]{"BANNER", "INTERSTITIAL", "REWARDED", "NATIVE"}) {
            JsonObject entry = new JsonObject();
            entry.addProperty("adFormat", format);
            JsonObject names = new JsonObject();
            JsonArray gam = new JsonArray();
            gam.add("com.google.ads.mediation.admob.AdMobAdapter");
            names.add("gam", gam);
            JsonArray facebook = new JsonArray();
            facebook.add("com.google.ads.mediation.facebook.FacebookAdapter");
            names.add("facebook", facebook);
            entry.add("adapters", names);
            adapters.add(entry);
        }
        config.add("adapters", adapters);

        JsonObject support = new JsonObject();
        JsonArray gamVersions = new JsonArray();
        JsonObject version = new JsonObject();
        version.addProperty("ad_ver", "23.0.0");
        version.addProperty("sdk_ver", "2.7.1");
        gamVersions.add(version);
        support.add("gam", gamVersions);
        config.add("native_ad_support", support);

        JsonObject sizes = new JsonObject();
        sizes.add("banner", size(320, 50));
        sizes.add("interstitial", size(320, 480));
        sizes.add("rewarded", size(320, 480));
        config.add("ad_default_size", sizes);
        config.addProperty("req_limit", 524288);
        config.addProperty("w_delay_time", 259200000L);

        JsonObject answer = new JsonObject();
        answer.addProperty("json", URLEncoder.encode(config.toString(), StandardCharsets.UTF_8));
        return StubServer.Reply.json(200, answer.toString());
    }

    private StubServer.Reply wrapper(StubServer.Req req) {
        if (failing) return error(500, "service unavailable");
        if (!req.path.endsWith("/sdk.min.js")) return error(404, "no such script");
        String script = "(function(w){w.__adQuality=w.__adQuality||{checked:[]};})(window);";
        return StubServer.Reply.bytes(200, "application/javascript", script.getBytes(StandardCharsets.UTF_8));
    }

    private StubServer.Reply post(StubServer.Req req) {
        if (failing) return error(500, "service unavailable");
        if (!"POST".equals(req.method)) return error(405, "POST only");
        String endpoint = req.path.substring("/api/".length());
        String key = req.form.get("key");
        if (key == null) return error(400, "no form-encoded body with an API key");
        if (!rules.containsKey(key)) return error(403, "unknown or inactive account");
        POSTS.computeIfAbsent(endpoint, e -> new CopyOnWriteArrayList<>()).add(req.form);
        JsonObject ok = new JsonObject();
        ok.addProperty("success", true);
        return StubServer.Reply.json(200, ok.toString());
    }

    private static JsonObject depth(int md) {
        JsonObject details = new JsonObject();
        details.addProperty("md", md);
        return details;
    }

    private static JsonObject size(int width, int height) {
        JsonObject size = new JsonObject();
        size.addProperty("width", width);
        size.addProperty("height", height);
        return size;
    }
}
