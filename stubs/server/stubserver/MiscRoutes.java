package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's smaller services: the CCPA consent service, the ad-config files, the readability
 * text view, and the plain web pages that the help screen, the what's-new dialog and the app wall open.
 */
public final class MiscRoutes implements Routes {
    static final String[] PAGE_HOSTS = { "support.example", "app.example", "company.example", "feedapp.example",
            "v8appwall.milelix.com", "news.example" };

    /** Consent records by id: the CCPA "collect data" choice, true until an update says otherwise. */
    final Map<String, Boolean> collect = new ConcurrentHashMap<>();
    final Map<String, JsonObject> updates = new ConcurrentHashMap<>();

    @Override
    public String[] hosts() {
        String[] hosts = new String[PAGE_HOSTS.length + 3];
        System.arraycopy(PAGE_HOSTS, 0, hosts, 0, PAGE_HOSTS.length);
        hosts[PAGE_HOSTS.length] = "consent-service.example";
        hosts[PAGE_HOSTS.length + 1] = "ads-config.example";
        hosts[PAGE_HOSTS.length + 2] = "readability.example";
        return hosts;
    }

    @Override
    public void register(StubServer server) {
        server.route("consent-service.example", "/topapps/func/v1/uc/ccpa/ono", this::consent);
        server.route("ads-config.example", "/advrts2019/", this::adConfig);
        server.route("readability.example", "/text", this::readability);
        for (String host : PAGE_HOSTS) server.route(host, "/", this::page);
    }

    private StubServer.Reply consent(StubServer.Req req) {
        if ("POST".equals(req.method)) {
            JsonObject info = JsonParser.parseString(new String(req.body, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!info.has("id")) return reply(400, "missing id", false);
            String id = info.get("id").getAsString();
            updates.put(id, info);
            collect.put(id, true);
            return reply(201, "updated", true);
        }
        String id = req.query.get("id");
        if (id == null || id.isEmpty()) return reply(400, "missing id", false);
        return reply(200, "ok", collect.getOrDefault(id, true));
    }

    private static StubServer.Reply reply(int status, String message, boolean collectData) {
        JsonObject body = new JsonObject();
        body.addProperty("ccpa_collect_data", collectData);
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        o.add("body", body);
        return StubServer.Reply.json(200, o.toString());
    }

    /** The sfw and nsfw ad-config files differ in whether adult-rated demand may fill the placements. */
    private StubServer.Reply adConfig(StubServer.Req req) {
        Matcher m = Pattern.compile("/advrts2019/baconreader_android_(sfw|nsfw)_v2\\.json").matcher(req.path);
        if (!m.matches()) return StubServer.Reply.json(404, "{\"error\":404}");
        JsonObject o = new JsonObject();
        o.addProperty("type", m.group(1));
        o.addProperty("allowMatureAds", m.group(1).equals("nsfw"));
        o.addProperty("bannerRefreshSeconds", 60);
        return StubServer.Reply.json(200, o.toString());
    }

    /** Fetches the page named by "u" and answers its title and paragraphs alone. */
    private StubServer.Reply readability(StubServer.Req req) throws Exception {
        String u = req.query.get("u");
        if (u == null) return html(400, "Missing page", "<p>No page was given.</p>");
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        if (c.getResponseCode() / 100 != 2) return html(502, "Page not available", "<p>" + u + " answered " + c.getResponseCode() + ".</p>");
        String page;
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            page = out.toString(StandardCharsets.UTF_8);
        }
        Matcher title = Pattern.compile("(?is)<title>(.*?)</title>").matcher(page);
        StringBuilder text = new StringBuilder();
        Matcher p = Pattern.compile("(?is)<p[^>]*>(.*?)</p>").matcher(page.replaceAll("(?is)<(script|style|nav|header|footer|aside)[^>]*>.*?</\\1>", ""));
        while (p.find()) text.append("<p>").append(p.group(1).replaceAll("<[^>]+>", "").trim()).append("</p>\n");
        return html(200, title.find() ? title.group(1).trim() : u, text.toString());
    }

    /** A plain page for each address: its title is the address's last part. */
    private StubServer.Reply page(StubServer.Req req) {
        String path = req.path.replaceAll("/+$", "");
        String name = path.isEmpty() ? req.host : path.substring(path.lastIndexOf('/') + 1).replace('-', ' ');
        return html(200, name, "<nav><a href=\"/\">" + req.host + "</a></nav>\n<p>This is the " + name + " page of "
                + req.host + ".</p>\n<p>It was asked for as " + req.path + ".</p>\n<footer>" + req.host + "</footer>");
    }

    private static StubServer.Reply html(int status, String title, String body) {
        String page = "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>\n" + body + "</body></html>";
        return StubServer.Reply.bytes(status, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }
}
