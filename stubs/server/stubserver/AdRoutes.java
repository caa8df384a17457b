package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Services of the ad libraries the app uses (blend, bellalin, elririo):
 * - bellalin config service (ai.bellalin.core.BaseConfigManager): POST /configs with
 *   {"appId","version","configs":[{"type","lastUpdatedTs"}]}; answers each requested type
 *   ("root", "wrapAds", "signals") with status 200 and its content, or 304 when the client
 *   already holds the current version (same lastUpdatedTs);
 * - bellalin bidder (ai.bellalin.wrap.WrapAdFetcher): POST /bid with the bid request
 *   ({"adUnitId","size":{"w","h"},...}); bids with the best line item for that size that still
 *   has impressions left (each bid spends one), else answers 204 (no bid);
 * - elririo segments (com.elririo.sdk): GET /webview/metadata?n_id= gives the next allowed fetch
 *   time; GET /webview/segment?n_id&a_id=a,b&d_id gives per ad unit the targeting keys and the
 *   events to log, the targeting worked out from the events this device has sent;
 * - elririo logs: POST /applogs?n_id&d_id with {"tracking":[{"adUnitId","events":[...]}],...};
 *   keeps the events per network, device and ad unit;
 * - GAM ad server (the com.google.android.gms.ads stand-in): GET /gampad/ads?iu=adUnit&sz=WxH&cust_params=
 *   (the request's custom targeting, kept per ad unit) serves the creative booked for that ad unit ({"ad_unit_id","headline","advertiser","clickUrl",
 *   "imageUrl","html"}: the creative's markup), or answers 204 (no fill) for a unit with nothing booked.
 */
public final class AdRoutes implements Routes {
    private static final String CONFIG_HOST = "wc.config.example";
    private static final String BIDDER_HOST = "bidder.example";
    private static final String SEGMENTS_HOST = "serve.elririo.com";
    private static final String LOGS_HOST = "b-s.elririo.com";
    private static final String GAM_HOST = "gam.adserver.example";
    /** The app's ad units, each booked with the house campaign until a test books another creative. */
    private static final String[] APP_AD_UNITS = {"home_sticky_banner", "detail_sticky_banner",
            "card_view_infeed_1", "card_view_infeed_2", "card_view_infeed_3", "list_view_infeed_1",
            "list_view_infeed_2", "list_view_infeed_3", "detail_swipe_fullscreen"};
    /** Milliseconds a client waits between two segment fetches. */
    private static final long FETCH_INTERVAL_MS = 5 * 60 * 1000;
    /** elririo event ids (Constants.eventIDs) that count as engagement. */
    private static final int EVENT_CLICKED = 0;
    private static final int EVENT_IMPRESSION = 3;

    /** A campaign that can buy one banner size: price in dollars CPM, impressions left. */
    private static final class LineItem {
        final String id;
        final int width, height;
        final double price;
        int remaining;

        LineItem(String id, int width, int height, double price, int remaining) {
            this.id = id;
            this.width = width;
            this.height = height;
            this.price = price;
            this.remaining = remaining;
        }
    }

    /** Config content and version per type, as the config service holds it. */
    private final Map<String, JsonObject> configs = new LinkedHashMap<>();
    private final Map<String, Long> configVersions = new ConcurrentHashMap<>();
    private final List<LineItem> lineItems = new ArrayList<>();
    /** Ad units the bidder has bid for (tests wait on it before a page asks for its ad). */
    public static final java.util.Set<String> BID_AD_UNITS = ConcurrentHashMap.newKeySet();
    /** Events received: network/device/adUnit -> event ids in arrival order. */
    private final Map<String, List<Integer>> events = new ConcurrentHashMap<>();
    /** The ad server's inventory: ad unit -> the creative booked for it. */
    private static final Map<String, JsonObject> INVENTORY = new ConcurrentHashMap<>();
    /** Ad units the ad server has served a creative for, and those it answered with no fill. */
    public static final java.util.Set<String> SERVED_AD_UNITS = ConcurrentHashMap.newKeySet();
    public static final java.util.Set<String> UNFILLED_AD_UNITS = ConcurrentHashMap.newKeySet();
    /** The custom targeting (cust_params) of the last request for each ad unit. */
    public static final Map<String, String> TARGETING = new ConcurrentHashMap<>();
    /** When set, the config service answers 200 with this plain-text body instead of the configs. */
    public static volatile String configsPlainAnswer;

    static {
        resetAdServer();
    }

    /** Books a creative for an ad unit, replacing the one it had. */
    public static void book(String adUnit, String headline, String advertiser, String clickUrl, String imageUrl) {
        JsonObject creative = new JsonObject();
        creative.addProperty("headline", headline);
        creative.addProperty("advertiser", advertiser);
        creative.addProperty("clickUrl", clickUrl);
        creative.addProperty("imageUrl", imageUrl);
        INVENTORY.put(adUnit, creative);
    }

    /** Takes an ad unit's creative out of the inventory: its requests then get no fill. */
    public static void unbook(String adUnit) {
        INVENTORY.remove(adUnit);
    }

    /** Books the house campaign on every app ad unit again and forgets the requests answered. */
    public static void resetAdServer() {
        INVENTORY.clear();
        for (String adUnit : APP_AD_UNITS) {
            book(adUnit, "Placeholder ad", "House ads", "https://house.example/" + adUnit,
                    "https://house.example/creatives/" + adUnit + ".png");
        }
        SERVED_AD_UNITS.clear();
        UNFILLED_AD_UNITS.clear();
        TARGETING.clear();
    }

    public AdRoutes() {
        long now = System.currentTimeMillis();
        JsonObject root = new JsonObject();
        root.addProperty("url", "https://" + CONFIG_HOST + "/configs");
        JsonObject sdk = new JsonObject();
        sdk.addProperty("latest", "2.4.0");
        sdk.addProperty("disabled", false);
        root.add("sdk", sdk);
        JsonObject retry = new JsonObject();
        retry.addProperty("count", 1);
        retry.addProperty("interval", 1000);
        root.add("retry", retry);
        root.addProperty("expiry", 24 * 60 * 60 * 1000L);
        configs.put("root", root);

        JsonObject wrap = new JsonObject();
        JsonObject getBid = new JsonObject();
        getBid.addProperty("url", "https://" + BIDDER_HOST + "/bid");
        getBid.addProperty("timeout", 5000);
        wrap.add("getBid", getBid);
        wrap.add("adUnits", new JsonArray());
        configs.put("wrapAds", wrap);

        JsonObject signals = new JsonObject();
        signals.addProperty("location", false);
        signals.addProperty("cell", false);
        configs.put("signals", signals);
        for (String type : configs.keySet()) configVersions.put(type, now);

        lineItems.add(new LineItem("li-banner-a", 320, 50, 0.85, 1000));
        lineItems.add(new LineItem("li-banner-b", 320, 50, 1.10, 200));
        lineItems.add(new LineItem("li-mrec-a", 300, 250, 2.40, 500));
    }

    @Override
    public String[] hosts() {
        return new String[]{CONFIG_HOST, BIDDER_HOST, SEGMENTS_HOST, LOGS_HOST, GAM_HOST};
    }

    @Override
    public void register(StubServer server) {
        server.route(CONFIG_HOST, "/configs", this::configs);
        server.route(BIDDER_HOST, "/bid", this::bid);
        server.route(SEGMENTS_HOST, "/webview/metadata", this::metadata);
        server.route(SEGMENTS_HOST, "/webview/segment", this::segments);
        server.route(LOGS_HOST, "/applogs", this::logs);
        server.route(GAM_HOST, "/gampad/ads", this::gamAd);
    }

    private static JsonObject body(StubServer.Req req) {
        JsonElement parsed = JsonParser.parseString(new String(req.body, StandardCharsets.UTF_8));
        return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
    }

    private static StubServer.Reply error(int status, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("errorMessage", message);
        return StubServer.Reply.json(status, json.toString());
    }

    private StubServer.Reply configs(StubServer.Req req) {
        if (!"POST".equals(req.method)) return error(405, "POST only");
        if (configsPlainAnswer != null) {
            return StubServer.Reply.bytes(200, "text/plain", configsPlainAnswer.getBytes(StandardCharsets.UTF_8));
        }
        JsonObject request = body(req);
        if (!request.has("appId") || request.get("appId").isJsonNull() || request.get("appId").getAsString().isEmpty()) {
            return error(400, "appId is required");
        }
        JsonArray answer = new JsonArray();
        JsonArray asked = request.has("configs") ? request.getAsJsonArray("configs") : new JsonArray();
        for (JsonElement element : asked) {
            JsonObject item = element.getAsJsonObject();
            String type = item.get("type").getAsString();
            JsonObject content = configs.get(type);
            if (content == null) continue;
            long version = configVersions.get(type);
            JsonObject entry = new JsonObject();
            entry.addProperty("type", type);
            entry.addProperty("lastUpdatedTs", version);
            boolean current = item.has("lastUpdatedTs") && item.get("lastUpdatedTs").getAsLong() == version;
            entry.addProperty("status", current ? 304 : 200);
            if (!current) entry.add("content", content);
            answer.add(entry);
        }
        JsonObject json = new JsonObject();
        json.add("configs", answer);
        return StubServer.Reply.json(200, json.toString());
    }

    private StubServer.Reply bid(StubServer.Req req) {
        if (!"POST".equals(req.method)) return error(405, "POST only");
        JsonObject request = body(req);
        if (!request.has("adUnitId")) return error(400, "adUnitId is required");
        JsonObject size = request.has("size") ? request.getAsJsonObject("size") : null;
        if (size == null) return StubServer.Reply.bytes(204, null, null);
        int width = size.get("w").getAsInt();
        int height = size.get("h").getAsInt();
        LineItem best = null;
        synchronized (lineItems) {
            for (LineItem item : lineItems) {
                if (item.width == width && item.height == height && item.remaining > 0
                        && (best == null || item.price > best.price)) best = item;
            }
            if (best == null) return StubServer.Reply.bytes(204, null, null);
            best.remaining--;
        }
        BID_AD_UNITS.add(request.get("adUnitId").getAsString());
        String requestId = UUID.randomUUID().toString();
        JsonObject json = new JsonObject();
        json.addProperty("mes_request_id", requestId);
        json.addProperty("mes_info", best.id);
        json.addProperty("mes_bid", String.format(java.util.Locale.US, "%.2f", best.price));
        json.addProperty("mes_hbbin", String.format(java.util.Locale.US, "%.1f0", Math.floor(best.price * 10) / 10));
        json.addProperty("mes_type", "banner");
        return StubServer.Reply.json(200, json.toString());
    }

    private StubServer.Reply gamAd(StubServer.Req req) {
        if (!"GET".equals(req.method)) return error(405, "GET only");
        String adUnit = req.query.getOrDefault("iu", "");
        if (adUnit.isEmpty()) return error(400, "iu is required");
        TARGETING.put(adUnit, req.query.getOrDefault("cust_params", ""));
        JsonObject creative = INVENTORY.get(adUnit);
        if (creative == null) {
            UNFILLED_AD_UNITS.add(adUnit);
            return StubServer.Reply.bytes(204, null, null);
        }
        SERVED_AD_UNITS.add(adUnit);
        JsonObject json = creative.deepCopy();
        json.addProperty("ad_unit_id", adUnit);
        json.addProperty("size", req.query.getOrDefault("sz", "fluid"));
        json.addProperty("html", "<a href=\"" + creative.get("clickUrl").getAsString() + "\"><img src=\""
                + creative.get("imageUrl").getAsString() + "\" alt=\"" + creative.get("headline").getAsString() + "\"></a>");
        return StubServer.Reply.json(200, json.toString());
    }

    private StubServer.Reply metadata(StubServer.Req req) {
        if (req.query.getOrDefault("n_id", "").isEmpty()) return error(400, "n_id is required");
        JsonObject json = new JsonObject();
        json.addProperty("next_fetch_request", String.valueOf(System.currentTimeMillis() + FETCH_INTERVAL_MS));
        return StubServer.Reply.json(200, json.toString());
    }

    private StubServer.Reply segments(StubServer.Req req) {
        String network = req.query.getOrDefault("n_id", "");
        String device = req.query.getOrDefault("d_id", "");
        if (network.isEmpty() || device.isEmpty()) return error(400, "n_id and d_id are required");
        JsonArray answer = new JsonArray();
        for (String adUnit : req.query.getOrDefault("a_id", "").split(",")) {
            if (adUnit.isEmpty()) continue;
            List<Integer> seen = events.getOrDefault(network + "/" + device + "/" + adUnit, new ArrayList<>());
            long clicks = seen.stream().filter(id -> id == EVENT_CLICKED).count();
            long impressions = seen.stream().filter(id -> id == EVENT_IMPRESSION).count();
            String segment = seen.isEmpty() ? "TCPT_NL" : clicks > 0 ? "TCPT_CL" : impressions >= 5 ? "TCPT_HI" : "TCPT_LO";
            JsonArray targeting = new JsonArray();
            targeting.add(keyValue("tcpt", segment));
            targeting.add(keyValue("tcpt_imp", String.valueOf(impressions)));
            JsonObject toLog = new JsonObject();
            toLog.addProperty("onAdClicked", 1);
            toLog.addProperty("onAdImpression", 1);
            toLog.addProperty("onAdLoaded", 0);
            JsonObject unit = new JsonObject();
            unit.addProperty("adunitid", adUnit);
            unit.add("targeting", targeting);
            unit.add("events", toLog);
            answer.add(unit);
        }
        return StubServer.Reply.json(200, answer.toString());
    }

    private static JsonObject keyValue(String key, String value) {
        JsonObject json = new JsonObject();
        json.addProperty("key", key);
        json.addProperty("value", value);
        return json;
    }

    private StubServer.Reply logs(StubServer.Req req) {
        if (!"POST".equals(req.method)) return error(405, "POST only");
        String network = req.query.getOrDefault("n_id", "");
        String device = req.query.getOrDefault("d_id", "");
        if (network.isEmpty() || device.isEmpty()) return error(400, "n_id and d_id are required");
        JsonObject request = body(req);
        int stored = 0;
        if (request.has("tracking")) {
            for (JsonElement element : request.getAsJsonArray("tracking")) {
                JsonObject unit = element.getAsJsonObject();
                String key = network + "/" + device + "/" + unit.get("adUnitId").getAsString();
                List<Integer> list = events.computeIfAbsent(key, k -> new ArrayList<>());
                for (JsonElement event : unit.getAsJsonArray("events")) {
                    synchronized (list) {
                        list.add(event.getAsJsonObject().get("id").getAsInt());
                    }
                    stored++;
                }
            }
        }
        JsonObject json = new JsonObject();
        json.addProperty("stored", stored);
        return StubServer.Reply.json(200, json.toString());
    }
}
