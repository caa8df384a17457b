package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Services of the older bundled ad libraries:
 * - the PSM ad gateway (psm.advertising.androidsdk.PsmAdDownloader): POST /adgateway/adgateway
 *   with the space id in "as" and an OpenRTB 2.3 JSON body; answers an MRAID creative (a NativeAd
 *   JSON for spaces set up as native, here those whose id ends in "_native") with AdGateway-Status
 *   6200;
 * - milelix ad usage tracking (AdUsageTracker): POST /mss/adUsage, keeps the reported events;
 * - milelix config manager (EnhancementsProvider): GET /config-manager/getProfileData, checks the
 *   token (sha256 of the advertising id and the SDK's secret word) and answers the profile built
 *   from the targeting values reported for that advertising id;
 * - milelix images (ImagesProvider): GET /sdk2/{name}.png, draws the navigation icons.
 * Each host pair is production and stage; both behave alike.
 */
public final class LegacyRoutes implements Routes {
    private static final String[] GATEWAY_HOSTS = {"sdk.ag.example", "sdk.sta-ag.example"};
    private static final String[] TRACKER_HOSTS = {"ads-au.tracker.example", "sta-ads-au.tracker.example"};
    private static final String[] CONFIG_HOSTS = {"cm.service.example", "sta-config-manager-service.service.example"};
    private static final String ASSETS_HOST = "assets.example";
    /** The word EnhancementsProvider hashes together with the advertising id. */
    private static final String SECRET_WORD = "YOUR_SECRET_WORD";
    private static final List<String> ICONS = Arrays.asList("nav_backward_disabled", "nav_backward", "nav_forward_disabled",
            "nav_forward", "nav_cancel", "nav_refresh_1", "nav_refresh_2", "nav_refresh_3", "nav_refresh_4", "nav_refresh_5",
            "nav_refresh_6", "adlib_close_ad_v2");

    /** Ads served per space id. */
    private final Map<String, AtomicInteger> served = new ConcurrentHashMap<>();
    /** Usage events received per advertising id, in arrival order. */
    private final Map<String, List<Map<String, Object>>> usage = new ConcurrentHashMap<>();

    @Override
    public String[] hosts() {
        List<String> all = new ArrayList<>();
        all.addAll(Arrays.asList(GATEWAY_HOSTS));
        all.addAll(Arrays.asList(TRACKER_HOSTS));
        all.addAll(Arrays.asList(CONFIG_HOSTS));
        all.add(ASSETS_HOST);
        return all.toArray(new String[0]);
    }

    @Override
    public void register(StubServer server) {
        for (String host : GATEWAY_HOSTS) server.route(host, "/adgateway/adgateway", this::gateway);
        for (String host : TRACKER_HOSTS) server.route(host, "/mss/adUsage", this::adUsage);
        for (String host : CONFIG_HOSTS) server.route(host, "/config-manager/getProfileData", this::profile);
        server.route(ASSETS_HOST, "/sdk2/", this::image);
    }

    private StubServer.Reply gateway(StubServer.Req req) {
        if (!"POST".equals(req.method)) return StubServer.Reply.json(405, "{\"error\":\"POST only\"}");
        String space = req.query.get("as");
        if (space == null || space.isEmpty()) return gatewayStatus(6400, "missing space id");
        if (!"2.3".equals(req.header("x-openrtb-version"))) return gatewayStatus(6400, "unsupported OpenRTB version");
        Object parsed;
        try {
            parsed = Json.parse(new String(req.body, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return gatewayStatus(6400, "bad OpenRTB body: " + e.getMessage());
        }
        if (!(parsed instanceof Map)) return gatewayStatus(6400, "OpenRTB body is not an object");
        Map<?, ?> bid = (Map<?, ?>) parsed;
        String requestId = bid.get("id") != null ? String.valueOf(bid.get("id")) : req.query.get("requestID");
        int number = served.computeIfAbsent(space, k -> new AtomicInteger()).incrementAndGet();

        StubServer.Reply reply;
        if (space.endsWith("_native")) {
            String image = "https://" + ASSETS_HOST + "/sdk2/adlib_close_ad_v2.png";
            reply = StubServer.Reply.json(200, "{\"NativeAd\":{\"ad_network\":\"psm\",\"title\":" + q("Ad " + number + " for " + space)
                    + ",\"description\":" + q("request " + requestId) + ",\"brand_name\":\"PSM\",\"cta_label\":\"Open\""
                    + ",\"cta_url\":" + q("https://" + GATEWAY_HOSTS[0] + "/click?as=" + space + "&n=" + number)
                    + ",\"sponsored_markers\":[\"Sponsored\"],\"star_rating\":4.5"
                    + ",\"thumb_image\":{\"url\":" + q(image) + "},\"brand_logo\":{\"url\":" + q(image) + "},\"full_image\":{\"url\":" + q(image) + "}}}");
        } else {
            String html = "<html><head><script src=\"mraid.js\"></script></head><body style=\"margin:0\">"
                    + "<div id=\"psm-ad\" data-space=\"" + esc(space) + "\" data-request=\"" + esc(String.valueOf(requestId)) + "\">"
                    + "<a href=\"https://" + GATEWAY_HOSTS[0] + "/click?as=" + esc(space) + "&amp;n=" + number + "\">Ad " + number
                    + " for " + esc(space) + "</a></div>"
                    + "<script>mraid.addEventListener('ready', function(){ mraid.log('shown', 'psm-ad'); });</script></body></html>";
            reply = StubServer.Reply.bytes(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        }
        return reply.header("AdGateway-Status", "6200").header("AdGateway-Status-Description", "ad served");
    }

    private static StubServer.Reply gatewayStatus(int status, String description) {
        return StubServer.Reply.json(200, "{\"Error\":{\"message\":" + q(description) + "}}")
                .header("AdGateway-Status", String.valueOf(status)).header("AdGateway-Status-Description", description);
    }

    private StubServer.Reply adUsage(StubServer.Req req) {
        if (!"POST".equals(req.method)) return StubServer.Reply.json(405, "{\"error\":\"POST only\"}");
        Object parsed;
        try {
            parsed = Json.parse(new String(req.body, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return StubServer.Reply.json(400, "{\"error\":" + q("bad JSON: " + e.getMessage()) + "}");
        }
        if (!(parsed instanceof Map)) return StubServer.Reply.json(400, "{\"error\":\"not an object\"}");
        Map<?, ?> report = (Map<?, ?>) parsed;
        for (String field : new String[] {"guId", "olaId", "platform", "adSdkVersion", "version", "manufacturer", "devname"}) {
            if (!(report.get(field) instanceof String)) return StubServer.Reply.json(400, "{\"error\":" + q("missing " + field) + "}");
        }
        if (!(report.get("events") instanceof List)) return StubServer.Reply.json(400, "{\"error\":\"missing events\"}");
        String advertisingId = report.get("advertisingId") instanceof String ? (String) report.get("advertisingId") : "";
        List<Map<String, Object>> kept = usage.computeIfAbsent(advertisingId, k -> new ArrayList<>());
        int count = 0;
        for (Object event : (List<?>) report.get("events")) {
            if (!(event instanceof Map) || !(((Map<?, ?>) event).get("action") instanceof String)) {
                return StubServer.Reply.json(400, "{\"error\":" + q("event " + count + " has no action") + "}");
            }
            @SuppressWarnings("unchecked") Map<String, Object> e = (Map<String, Object>) event;
            synchronized (kept) {
                kept.add(e);
            }
            count++;
        }
        return StubServer.Reply.json(200, "{\"status\":\"ok\",\"received\":" + count + "}");
    }

    /** The profile of an advertising id: the latest value of each targeting key per ad provider. */
    private StubServer.Reply profile(StubServer.Req req) throws Exception {
        String adid = req.query.get("adid");
        String token = req.query.get("token");
        if (adid == null || adid.isEmpty()) return StubServer.Reply.json(400, "{\"error\":\"missing adid\"}");
        if (token == null || !token.equals(sha256Hex(adid + SECRET_WORD))) return StubServer.Reply.json(403, "{\"error\":\"bad token\"}");
        Map<String, String[]> latest = new LinkedHashMap<>();
        List<Map<String, Object>> events = usage.getOrDefault(adid, new ArrayList<>());
        synchronized (events) {
            for (Map<String, Object> event : events) {
                Object provider = event.get("adProvider");
                Object params = event.get("targetParms");
                if (!(provider instanceof String) || !(params instanceof Map)) continue;
                for (Map.Entry<?, ?> p : ((Map<?, ?>) params).entrySet()) {
                    latest.put(provider + "\n" + p.getKey(), new String[] {(String) provider, String.valueOf(p.getKey()), String.valueOf(p.getValue())});
                }
            }
        }
        StringBuilder json = new StringBuilder("{\"adid\":").append(q(adid)).append(",\"enhancements\":[");
        boolean first = true;
        for (String[] e : latest.values()) {
            if (!first) json.append(',');
            first = false;
            json.append("{\"dspName\":").append(q(e[0])).append(",\"enhanceParam\":").append(q(e[1]))
                    .append(",\"enhanceValue\":").append(q(e[2])).append(",\"source\":\"adUsage\"}");
        }
        return StubServer.Reply.json(200, json.append("]}").toString());
    }

    private StubServer.Reply image(StubServer.Req req) throws Exception {
        String file = req.path.substring("/sdk2/".length());
        if (!file.endsWith(".png") || !ICONS.contains(file.substring(0, file.length() - 4))) {
            return StubServer.Reply.json(404, "{\"error\":\"no such image\"}");
        }
        String name = file.substring(0, file.length() - 4);
        boolean disabled = name.endsWith("_disabled");
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(disabled ? Color.LIGHT_GRAY : Color.DARK_GRAY);
        if (name.startsWith("nav_backward")) {
            g.fillPolygon(new int[] {34, 14, 34}, new int[] {8, 24, 40}, 3);
        } else if (name.startsWith("nav_forward")) {
            g.fillPolygon(new int[] {14, 34, 14}, new int[] {8, 24, 40}, 3);
        } else if (name.startsWith("nav_refresh_")) {
            int step = name.charAt(name.length() - 1) - '0';
            g.fillArc(8, 8, 32, 32, 90, -60 * step);
        } else {
            g.fillRect(8, 22, 32, 4);
            g.fillRect(22, 8, 4, 32);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return StubServer.Reply.bytes(200, "image/png", out.toByteArray());
    }

    private static String sha256Hex(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    private static String q(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : String.valueOf(s).toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers doubles. */
    private static final class Json {
        private final String text;
        private int pos;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.skip();
            if (json.pos != text.length()) throw new IllegalArgumentException("trailing text at " + json.pos);
            return value;
        }

        private void skip() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }

        private char next() {
            skip();
            if (pos >= text.length()) throw new IllegalArgumentException("unexpected end");
            return text.charAt(pos);
        }

        private void expect(char c) {
            if (next() != c) throw new IllegalArgumentException("expected '" + c + "' at " + pos);
            pos++;
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                if (next() == '}') {
                    pos++;
                    return map;
                }
                while (true) {
                    String key = string();
                    expect(':');
                    map.put(key, value());
                    if (next() == ',') {
                        pos++;
                    } else {
                        expect('}');
                        return map;
                    }
                }
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                if (next() == ']') {
                    pos++;
                    return list;
                }
                while (true) {
                    list.add(value());
                    if (next() == ',') {
                        pos++;
                    } else {
                        expect(']');
                        return list;
                    }
                }
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, pos)) {
                    pos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = pos;
            while (pos < text.length() && "+-.eE0123456789".indexOf(text.charAt(pos)) >= 0) pos++;
            if (start == pos) throw new IllegalArgumentException("unexpected '" + c + "' at " + pos);
            return Double.valueOf(text.substring(start, pos));
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                if (pos >= text.length()) throw new IllegalArgumentException("unterminated string");
                char c = text.charAt(pos++);
                if (c == '"') return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = text.charAt(pos++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u': out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
                    default: out.append(e);
                }
            }
        }
    }
}
