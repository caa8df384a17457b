/*
 * Answers the site's API and its OAuth sign-in from memory, filled from a local seed file when the
 * object is built, so every write lasts only until the process ends and no data ever comes from
 * the live site. Many fields that the site works out for each thing are fixed values here.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

/**
 * The site and its OAuth sign-in: an in-memory store of accounts, subreddits, posts, comments,
 * messages, multireddits, flair, friends and votes, seeded from stubs/server/stubserver/seed.json.
 * Reads build listings from the store in the shapes the app parses; writes change the store.
 * Calls to oauth.reddit.com need a bearer token issued by api/v1/access_token and act as its
 * account; calls to the other hosts are anonymous.
 */
public final class RedditRoutes implements Routes {
    static final String[] HOSTS = { "www.reddit.com", "oauth.reddit.com", "api.reddit.com", "ssl.reddit.com", "reddit.com" };
    private static final String OAUTH_HOST = "oauth.reddit.com";
    /** The app's default-subreddits list (SubredditManager); the store owns the subreddits. */
    private static final String DEFAULTS_HOST = "defaults.example";
    private static final String SITE = "https://www.reddit.com";
    private static final Set<String> SORTS = new HashSet<>(Arrays.asList("best", "hot", "new", "rising", "top", "gilded", "controversial"));
    private static final int[] GILD_PRICES = { 100, 500, 1800 };

    static final class Account {
        String id, name, password;
        long created;
        int linkKarma, commentKarma, coins, creddits;
        boolean gold;
        final JsonObject prefs = new JsonObject();
        final Set<String> subscriptions = new LinkedHashSet<>(), friends = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
        final Set<String> unread = new HashSet<>(), visited = new HashSet<>();
        final Map<String, Multi> multis = new LinkedHashMap<>();
        final Map<String, String> userFlair = new HashMap<>();
        final List<JsonObject> trophies = new ArrayList<>();
    }

    static final class Community {
        String id, name, title, description, publicDescription;
        int subscribers;
        long created;
        boolean isDefault, isPrivate, flairEnabled = true, flairRequired;
        final List<String> moderators = new ArrayList<>();
        final List<JsonObject> rules = new ArrayList<>(), linkFlair = new ArrayList<>(), userFlair = new ArrayList<>();
    }

    /** What posts and comments share: author, votes, saves, moderation state. */
    static class Item {
        String id, author, sub, distinguished, removalReason;
        long created, edited;
        int ups, downs, reports;
        boolean deleted, removed, approved, stickied, sendReplies = true;
        final int[] gildings = new int[3];
        final Map<String, Integer> votes = new HashMap<>();
        final Set<String> savedBy = new HashSet<>();

        int score() {
            return ups - downs;
        }
    }

    static final class Post extends Item {
        String title, text, url, video, flairText, flairId, crosspostOf;
        List<String> gallery;
        boolean over18, locked;
        final Set<String> hiddenBy = new HashSet<>();
    }

    static final class Cmt extends Item {
        String postId, parent, body;
    }

    static final class Msg {
        String id, author, dest, subject, body, first;
        long created;
    }

    static final class Multi {
        String name, owner, visibility;
        long created;
        final List<String> subs = new ArrayList<>();
    }

    static final class Token {
        String user, client, scope, refresh;
        long expires;
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Community> subs = new LinkedHashMap<>();
    private final Map<String, Post> posts = new LinkedHashMap<>();
    private final Map<String, Cmt> comments = new LinkedHashMap<>();
    private final Map<String, Msg> messages = new LinkedHashMap<>();
    private final Map<String, String> clients = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>(), refreshTokens = new HashMap<>();
    private final Map<String, Token> codes = new HashMap<>();
    private final Map<String, String> codeRedirects = new HashMap<>();
    private long nextId = 36L * 36 * 36 * 36 * 36;

    /** Per request: the account of the bearer token, or null; and the token's scopes. */
    private Account viewer;
    private String scopes;

    public RedditRoutes() {
        seed(readSeed());
    }

    @Override
    public String[] hosts() {
        return HOSTS;
    }

    @Override
    public void register(StubServer server) {
        for (String host : HOSTS) server.route(host, "/", this::handle);
        server.route(DEFAULTS_HOST, "/explore-api/def_subs.json", req -> defaultSubreddits());
    }

    /** The subreddits flagged "default", in the shape SubredditManager reads: app.top_level_categories[0].subreddits. */
    private synchronized Reply defaultSubreddits() {
        JsonArray list = new JsonArray();
        for (Community c : subs.values()) if (c.isDefault && !c.isPrivate) list.add(obj("name", "t5_" + c.id, "display_name", c.name));
        JsonArray categories = new JsonArray();
        categories.add(obj("subreddits", list));
        return Reply.json(200, obj("app", obj("top_level_categories", categories)).toString());
    }

    // ---------------------------------------------------------------- seed

    private static JsonObject readSeed() {
        String relative = "stubs/server/stubserver/seed.json";
        for (String base : new String[] { System.getProperty("user.dir"), System.getProperty("basedir") }) {
            if (base == null) continue;
            File file = new File(base, relative);
            if (file.isFile()) {
                try {
                    return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (Exception e) {
                    throw new IllegalStateException("cannot read " + file, e);
                }
            }
        }
        throw new IllegalStateException("seed data not found: " + relative + " (run from the project folder)");
    }

    private void seed(JsonObject seed) {
        long now = now();
        for (JsonElement e : arr(seed, "clients")) {
            JsonObject o = e.getAsJsonObject();
            clients.put(str(o, "id"), str(o, "redirect_uri"));
        }
        for (JsonElement e : arr(seed, "users")) {
            JsonObject o = e.getAsJsonObject();
            Account a = new Account();
            a.id = newId();
            a.name = str(o, "name");
            a.password = str(o, "password");
            // "age_years": created that many calendar years ago today (UTC), so that today is the account's cake day
            a.created = o.has("age_years") ? Instant.ofEpochSecond(now).atZone(java.time.ZoneOffset.UTC)
                    .minusYears(num(o, "age_years")).toEpochSecond() : now - num(o, "age");
            a.linkKarma = (int) num(o, "link_karma");
            a.commentKarma = (int) num(o, "comment_karma");
            a.coins = (int) num(o, "coins");
            a.creddits = (int) num(o, "creddits");
            a.gold = bool(o, "gold");
            a.prefs.addProperty("over_18", false);
            a.prefs.addProperty("mark_messages_read", false);
            if (o.has("prefs")) for (Map.Entry<String, JsonElement> p : o.getAsJsonObject("prefs").entrySet()) a.prefs.add(p.getKey(), p.getValue());
            for (JsonElement s : arr(o, "subscriptions")) a.subscriptions.add(s.getAsString().toLowerCase());
            for (JsonElement s : arr(o, "friends")) a.friends.add(s.getAsString());
            for (JsonElement s : arr(o, "blocked")) a.blocked.add(s.getAsString());
            for (JsonElement t : arr(o, "trophies")) a.trophies.add(t.getAsJsonObject());
            for (JsonElement m : arr(o, "multis")) {
                JsonObject mo = m.getAsJsonObject();
                Multi multi = new Multi();
                multi.name = str(mo, "name");
                multi.owner = a.name;
                multi.visibility = str(mo, "visibility");
                multi.created = now;
                for (JsonElement s : arr(mo, "subreddits")) multi.subs.add(s.getAsString());
                a.multis.put(multi.name.toLowerCase(), multi);
            }
            accounts.put(a.name.toLowerCase(), a);
        }
        for (JsonElement e : arr(seed, "subreddits")) {
            JsonObject o = e.getAsJsonObject();
            Community c = new Community();
            c.id = newId();
            c.name = str(o, "name");
            c.title = str(o, "title");
            c.description = str(o, "description");
            c.publicDescription = str(o, "public_description");
            c.subscribers = (int) num(o, "subscribers");
            c.created = now - num(o, "age");
            c.isDefault = bool(o, "default");
            c.isPrivate = bool(o, "private");
            c.flairEnabled = !o.has("flair") || bool(o, "flair");
            c.flairRequired = bool(o, "flair_required");
            for (JsonElement m : arr(o, "moderators")) c.moderators.add(m.getAsString());
            for (JsonElement r : arr(o, "rules")) c.rules.add(r.getAsJsonObject());
            for (JsonElement f : arr(o, "link_flair")) c.linkFlair.add(f.getAsJsonObject());
            for (JsonElement f : arr(o, "user_flair")) c.userFlair.add(f.getAsJsonObject());
            subs.put(c.name.toLowerCase(), c);
        }
        for (JsonElement e : arr(seed, "posts")) {
            JsonObject o = e.getAsJsonObject();
            Post p = new Post();
            p.id = str(o, "id");
            p.sub = subs.get(str(o, "subreddit").toLowerCase()).name;
            p.author = str(o, "author");
            p.title = str(o, "title");
            p.text = str(o, "text");
            p.url = str(o, "url");
            p.video = str(o, "video");
            p.crosspostOf = str(o, "crosspost");
            p.created = now - num(o, "age");
            p.ups = (int) num(o, "ups");
            p.downs = (int) num(o, "downs");
            p.over18 = bool(o, "over_18");
            p.stickied = bool(o, "stickied");
            p.flairText = str(o, "flair");
            p.flairId = str(o, "flair_id");
            if (o.has("gallery")) {
                p.gallery = new ArrayList<>();
                for (JsonElement g : arr(o, "gallery")) p.gallery.add(g.getAsString());
            }
            JsonArray gild = arr(o, "gildings");
            for (int i = 0; i < gild.size() && i < 3; i++) p.gildings[i] = gild.get(i).getAsInt();
            posts.put(p.id, p);
        }
        for (JsonElement e : arr(seed, "comments")) {
            JsonObject o = e.getAsJsonObject();
            Cmt c = new Cmt();
            c.id = str(o, "id");
            c.postId = str(o, "post");
            c.sub = posts.get(c.postId).sub;
            c.parent = o.has("parent") ? "t1_" + str(o, "parent") : "t3_" + c.postId;
            c.author = str(o, "author");
            c.body = str(o, "body");
            c.created = now - num(o, "age");
            c.ups = (int) num(o, "ups");
            c.downs = (int) num(o, "downs");
            comments.put(c.id, c);
        }
        for (JsonElement e : arr(seed, "messages")) {
            JsonObject o = e.getAsJsonObject();
            Msg m = new Msg();
            m.id = str(o, "id");
            m.author = str(o, "from");
            m.dest = str(o, "to");
            m.subject = str(o, "subject");
            m.body = str(o, "body");
            m.first = str(o, "first");
            m.created = now - num(o, "age");
            messages.put(m.id, m);
            Account to = account(m.dest);
            if (to != null && bool(o, "new")) to.unread.add("t4_" + m.id);
        }
    }

    // ---------------------------------------------------------------- dispatch

    private synchronized Reply handle(Req req) {
        viewer = null;
        scopes = "";
        String path = req.path;
        boolean json = path.endsWith(".json");
        if (json) path = path.substring(0, path.length() - 5);
        while (path.endsWith("/") && path.length() > 1) path = path.substring(0, path.length() - 1);
        String[] s = path.equals("/") ? new String[0] : path.substring(1).split("/");
        String m = req.method;

        if (s.length >= 3 && s[0].equals("api") && s[1].equals("v1") && s[2].startsWith("authorize")) return authorize(req);
        if (s.length == 3 && s[0].equals("api") && s[1].equals("v1") && s[2].equals("access_token")) return accessToken(req);

        if (req.host.equals(OAUTH_HOST)) {
            String auth = req.header("Authorization");
            Token token = auth != null && auth.toLowerCase(Locale.US).startsWith("bearer ") ? accessTokens.get(auth.substring(7).trim()) : null;
            if (token == null || token.expires < now()) return error(401, "Unauthorized");
            viewer = account(token.user);
            scopes = " " + token.scope + " ";
        }
        try {
            return route(req, m, s, json);
        } catch (NumberFormatException e) {
            return error(400, "Bad Request");
        }
    }

    private Reply route(Req req, String m, String[] s, boolean json) {
        String a = s.length > 0 ? s[0] : "";
        if (s.length == 0 || (s.length == 1 && SORTS.contains(a))) return need("read", () -> frontPage(req, s.length == 0 ? "hot" : a));
        switch (a) {
            case "r":
                return subredditRoute(req, s);
            case "comments":
                return need("read", () -> comments(req, s[1], s.length >= 4 && s[2].equals("-") ? s[3] : null));
            case "search":
                return need("read", () -> search(req, null, null));
            case "me":
                if (s.length >= 3 && s[1].equals("m")) return multiRoute(req, viewer != null ? viewer.name : null, s, 2);
                break;
            case "user":
            case "u":
                if (s.length >= 4 && s[2].equals("m")) return multiRoute(req, s[1], s, 3);
                if (s.length == 2 && !json) return profilePage(s[1]);
                if (s.length == 3 && s[2].equals("about")) return need("read", () -> userAbout(s[1]));
                if (s.length == 3) return need("history", () -> userListing(req, s[1], s[2]));
                break;
            case "reddits":
            case "subreddits":
                if (s.length >= 2) return need(s[1].equals("mine") ? "mysubreddits" : "read", () -> subredditList(req, s[1]));
                break;
            case "message":
                if (s.length == 2) return need("privatemessages", () -> inbox(req, s[1]));
                break;
            case "prefs":
                if (s.length == 2 && s[1].equals("blocked")) return need("read", () -> userList(viewer().blocked));
                break;
            case "video":
            case "gallery":
                if (s.length == 2) return toPost(a.equals("video") ? findVideo(s[1]) : posts.get(s[1]));
                break;
            case "api":
                return apiRoute(req, m, s);
            default:
                if (s.length == 1 && posts.containsKey(a)) return toPost(posts.get(a));
        }
        return notFound();
    }

    private Reply subredditRoute(Req req, String[] s) {
        if (s.length < 2) return notFound();
        String name = s[1];
        if (s.length == 2 || (s.length == 3 && SORTS.contains(s[2]))) return need("read", () -> subredditListing(req, name, s.length == 3 ? s[2] : "hot"));
        if (s[2].equals("comments") && s.length >= 4) return need("read", () -> comments(req, s[3], s.length >= 6 ? s[5] : null));
        if (s[2].equals("search")) return need("read", () -> search(req, name, null));
        if (s[2].equals("about")) {
            if (s.length == 3) return need("read", () -> subredditAbout(name));
            if (s[3].equals("rules")) return need("read", () -> rules(name));
            if (s[3].equals("moderators")) return need("read", () -> moderators(name));
            if (s[3].equals("modqueue")) return need("modposts", () -> modqueue(req));
        }
        return notFound();
    }

    private Reply multiRoute(Req req, String owner, String[] s, int at) {
        Account o = account(owner);
        Multi multi = o == null ? null : o.multis.get(s[at].toLowerCase());
        if (multi == null || (!"public".equals(multi.visibility) && viewer != o)) return notFound();
        if (s.length > at + 1 && s[at + 1].equals("search")) return need("read", () -> search(req, null, multi));
        String sort = s.length > at + 1 ? s[at + 1] : "hot";
        return need("read", () -> postListing(req, sort, p -> containsIgnoreCase(multi.subs, p.sub)));
    }

    private Reply apiRoute(Req req, String m, String[] s) {
        String a = s.length > 1 ? s[1] : "";
        Map<String, String> f = req.form;
        if (a.equals("v1") && s.length >= 3) {
            if (s[2].equals("me")) {
                if (s.length == 3) return need("identity", this::me);
                if (s[3].equals("prefs")) return need("identity", () -> Reply.json(200, viewer().prefs.toString()));
                if (s[3].equals("friends")) {
                    if (s.length == 4) return need("mysubreddits", () -> userList(viewer().friends));
                    if (m.equals("PUT")) return need("subscribe", () -> addFriend(s[4]));
                    if (m.equals("DELETE")) return need("subscribe", () -> relation(viewer().friends, s[4]));
                }
            }
            if (s[2].equals("user") && s.length == 5 && s[4].equals("trophies")) return need("read", () -> trophies(s[3]));
            if (s.length == 4 && s[3].equals("post_requirements")) return need("submit", () -> postRequirements(s[2]));
            if (s[2].equals("gold") && s.length == 5) return need("creddits", () -> gild(s[4], "gid_2"));
            return notFound();
        }
        if (a.equals("v2") && s.length == 4 && s[2].equals("gold")) return need("creddits", () -> gild(f.get("thing_id"), f.get("gild_type")));
        if (a.equals("multi")) {
            if (s.length == 3 && s[2].equals("mine")) return need("read", this::multisMine);
            if (s.length == 6 && s[2].equals("user") && s[4].equals("m")) return need(m.equals("GET") ? "read" : "subscribe", () -> multiWrite(req, s[3], s[5]));
            return notFound();
        }
        if (s.length != 2) return notFound();
        switch (a) {
            case "morechildren": return need("read", () -> moreChildren(req));
            case "flairselector": return need("flair", () -> flairSelector(f.get("r"), f.get("link")));
            case "link_flair": return need("flair", () -> linkFlair(req.query.get("r")));
            case "selectflair": return need("flair", () -> selectFlair(f));
            case "vote": return need("vote", () -> vote(f.get("id"), Integer.parseInt(f.getOrDefault("dir", "0"))));
            case "save": case "unsave": return need("save", () -> mark(f.get("id"), a.equals("save"), false));
            case "hide": case "unhide": return need("report", () -> mark(f.get("id"), a.equals("hide"), true));
            case "store_visits": return need("save", () -> storeVisits(f.get("links")));
            case "del": return need("edit", () -> delete(f.get("id")));
            case "comment": return need("submit", () -> comment(f.get("thing_id"), f.get("text")));
            case "editusertext": return need("edit", () -> editText(f.get("thing_id"), f.get("text")));
            case "submit": return need("submit", () -> submit(f));
            case "compose": return need("privatemessages", () -> compose(f));
            case "read_message": case "unread_message": return need("privatemessages", () -> readState(f.get("id"), a.equals("unread_message")));
            case "read_all_messages": return need("privatemessages", () -> { viewer().unread.clear(); return ok(); });
            case "subscribe": return need("subscribe", () -> subscribe(f));
            case "block": return need("privatemessages", () -> block(f.get("id")));
            case "block_user": return need("account", () -> blockUser(f.get("name")));
            case "unfriend": return need("subscribe", () -> unfriend(f));
            case "remove": case "approve": case "lock": case "unlock": case "set_subreddit_sticky": case "distinguish":
                return need("modposts", () -> moderate(a, f));
            case "marknsfw": case "unmarknsfw": return need("modposts", () -> markNsfw(f.get("id"), a.equals("marknsfw")));
            case "sendreplies": return need("edit", () -> sendReplies(f.get("id"), "true".equals(f.get("state"))));
            case "report": return need("report", () -> report(f.get("id"), f.get("reason"), f.get("other_reason")));
            default: return notFound();
        }
    }

    private interface Action {
        Reply run();
    }

    /** On oauth.reddit.com the token must carry the scope; elsewhere calls are anonymous. */
    private Reply need(String scope, Action action) {
        if (viewer != null && !scopes.contains(" " + scope + " ") && !scopes.contains(" * ")) return error(403, "Forbidden");
        try {
            return action.run();
        } catch (LoginRequired e) {
            return error(viewer == null ? 403 : 401, viewer == null ? "Forbidden" : "Unauthorized");
        }
    }

    private static final class LoginRequired extends RuntimeException {
    }

    private Account viewer() {
        if (viewer == null) throw new LoginRequired();
        return viewer;
    }

    // ---------------------------------------------------------------- OAuth sign-in

    private Reply authorize(Req req) {
        Map<String, String> p = req.method.equals("POST") ? req.form : req.query;
        String client = p.get("client_id"), redirect = p.get("redirect_uri"), state = p.get("state");
        if (client == null || !clients.containsKey(client)) return html(400, "<p>invalid client id</p>");
        if (redirect == null || !redirect.equals(clients.get(client))) return html(400, "<p>invalid redirect_uri parameter</p>");
        if (!"code".equals(p.get("response_type"))) return html(400, "<p>invalid response_type parameter</p>");
        if (req.method.equals("POST")) {
            String separator = redirect.contains("?") ? "&" : "?";
            if ("Decline".equals(p.get("authorize"))) {
                return redirect(302, redirect + separator + "state=" + enc(state) + "&error=access_denied");
            }
            Account a = account(p.get("user"));
            if (a != null && a.password.equals(p.get("passwd"))) {
                Token code = new Token();
                code.user = a.name;
                code.client = client;
                code.scope = p.getOrDefault("scope", "identity");
                code.refresh = "permanent".equals(p.get("duration")) ? "yes" : null;
                code.expires = now() + 600;
                String value = UUID.randomUUID().toString().replace("-", "");
                codes.put(value, code);
                codeRedirects.put(value, redirect);
                return redirect(302, redirect + separator + "state=" + enc(state) + "&code=" + value);
            }
        }
        // The consent page is a bare form that takes the username and password itself, where the
        // site first sends a signed-out user to its own login page.
        StringBuilder form = new StringBuilder("<html><body><form method=\"post\" action=\"/api/v1/authorize.compact\">");
        for (String key : new String[] { "client_id", "response_type", "state", "redirect_uri", "duration", "scope" }) {
            form.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"").append(escape(p.getOrDefault(key, ""))).append("\"/>");
        }
        if (req.method.equals("POST")) form.append("<p class=\"error\">wrong username or password</p>");
        form.append("<p>An app wants to use your account: ").append(escape(p.getOrDefault("scope", ""))).append("</p>")
                .append("<input id=\"user_login\" name=\"user\"/><input id=\"passwd_login\" type=\"password\" name=\"passwd\"/>")
                .append("<button name=\"authorize\" value=\"Allow\">Allow</button><button name=\"authorize\" value=\"Decline\">Decline</button>")
                .append("</form></body></html>");
        return html(200, form.toString());
    }

    private Reply accessToken(Req req) {
        String client = basicClient(req.header("Authorization"));
        if (client == null || !clients.containsKey(client)) return error(401, "Unauthorized");
        Map<String, String> f = req.form;
        String grant = f.getOrDefault("grant_type", "");
        Token granted;
        if (grant.equals("authorization_code")) {
            String code = f.getOrDefault("code", "");
            Token t = codes.remove(code);
            String redirect = codeRedirects.remove(code);
            if (t == null || t.expires < now() || !t.client.equals(client) || !String.valueOf(f.get("redirect_uri")).equals(redirect)) {
                return Reply.json(200, "{\"error\": \"invalid_grant\"}");
            }
            granted = t;
        } else if (grant.equals("refresh_token")) {
            granted = refreshTokens.get(f.getOrDefault("refresh_token", ""));
            if (granted == null || !granted.client.equals(client)) return Reply.json(200, "{\"error\": \"invalid_grant\"}");
        } else {
            return Reply.json(200, "{\"error\": \"unsupported_grant_type\"}");
        }
        Token access = new Token();
        access.user = granted.user;
        access.client = client;
        access.scope = granted.scope;
        access.expires = now() + 3600;
        String value = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(value, access);
        JsonObject answer = obj("access_token", value, "token_type", "bearer", "expires_in", 3600, "scope", access.scope);
        if (grant.equals("authorization_code") && granted.refresh != null) {
            Token refresh = new Token();
            refresh.user = granted.user;
            refresh.client = client;
            refresh.scope = granted.scope;
            String refreshValue = UUID.randomUUID().toString().replace("-", "");
            refreshTokens.put(refreshValue, refresh);
            answer.addProperty("refresh_token", refreshValue);
        }
        return Reply.json(200, answer.toString());
    }

    /**
     * Only the client id before the colon is read. The secret after it is never compared here,
     * where the site rejects a confidential client whose secret is wrong.
     */
    private static String basicClient(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        try {
            String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            return colon < 0 ? null : decoded.substring(0, colon);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- listings of posts

    private Reply frontPage(Req req, String sort) {
        Set<String> feed = new HashSet<>();
        if (viewer != null && !viewer.subscriptions.isEmpty()) feed.addAll(viewer.subscriptions);
        else for (Community c : subs.values()) if (c.isDefault) feed.add(c.name.toLowerCase());
        return postListing(req, sort, p -> feed.contains(p.sub.toLowerCase()));
    }

    private Reply subredditListing(Req req, String name, String sort) {
        String n = name.toLowerCase();
        switch (n) {
            case "all":
            case "popular":
                return postListing(req, sort, p -> !community(p.sub).isPrivate || canSee(community(p.sub)));
            case "friends":
                return postListing(req, sort, p -> containsIgnoreCase(viewer().friends, p.author));
            case "mod":
                return postListing(req, sort, p -> containsIgnoreCase(community(p.sub).moderators, viewerName()));
            case "random":
            case "myrandom":
                List<String> pool = new ArrayList<>();
                if (n.equals("myrandom")) pool.addAll(viewer().subscriptions);
                else for (Community c : subs.values()) if (!c.isPrivate) pool.add(c.name.toLowerCase());
                if (pool.isEmpty()) return notFound();
                String pick = pool.get((int) (Math.random() * pool.size()));
                return postListing(req, sort, p -> p.sub.equalsIgnoreCase(pick));
        }
        Community c = subs.get(n);
        if (c == null) return notFound();
        if (!canSee(c)) return privateSub();
        return postListing(req, sort, p -> p.sub.equalsIgnoreCase(c.name));
    }

    private Reply postListing(Req req, String sort, Predicate<Post> filter) {
        boolean hideNsfw = "true".equals(req.query.get("obey_over18")) && viewer != null && !viewer.prefs.get("over_18").getAsBoolean();
        List<Post> list = new ArrayList<>();
        for (Post p : posts.values()) {
            if (p.deleted || (p.removed && !isMod(p.sub)) || !filter.test(p) || !inTime(p.created, req.query.get("t"), sort)) continue;
            if (viewer != null && p.hiddenBy.contains(viewer.name)) continue;
            if (hideNsfw && p.over18) continue;
            if (sort.equals("gilded") && p.gildings[0] + p.gildings[1] + p.gildings[2] == 0) continue;
            list.add(p);
        }
        sortItems(list, sort);
        List<JsonObject> things = new ArrayList<>();
        for (Post p : list) things.add(link(p));
        return Reply.json(200, listing(things, req).toString());
    }

    /**
     * Search here is substring matching on the lowercased title and self text, with every term
     * required. A title hit scores 2 and a text hit 1, so two terms both found in one title give
     * 4. The only operators understood are author: and subreddit:, where the site's search engine
     * does far more.
     */
    private Reply search(Req req, String sub, Multi multi) {
        String q = req.query.getOrDefault("q", "").toLowerCase();
        List<String> terms = new ArrayList<>();
        String author = null, onlySub = sub;
        for (String term : q.split("\\s+")) {
            if (term.isEmpty()) continue;
            if (term.startsWith("author:")) author = term.substring(7);
            else if (term.startsWith("subreddit:")) onlySub = term.substring(10);
            else terms.add(term);
        }
        String restrict = req.query.get("restrict_sr");
        if (!("on".equals(restrict) || "true".equals(restrict) || "1".equals(restrict))) onlySub = null;
        String sort = req.query.getOrDefault("sort", "relevance");
        String wantSub = onlySub, wantAuthor = author;
        List<Post> list = new ArrayList<>();
        Map<Post, Integer> relevance = new HashMap<>();
        for (Post p : posts.values()) {
            Community c = community(p.sub);
            if (p.deleted || p.removed || (c.isPrivate && !canSee(c)) || !inTime(p.created, req.query.get("t"), "top")) continue;
            if (wantSub != null && !p.sub.equalsIgnoreCase(wantSub)) continue;
            if (multi != null && !containsIgnoreCase(multi.subs, p.sub)) continue;
            if (wantAuthor != null && !p.author.equalsIgnoreCase(wantAuthor)) continue;
            String title = p.title.toLowerCase(), text = p.text == null ? "" : p.text.toLowerCase();
            int hits = 0;
            boolean all = true;
            for (String term : terms) {
                int h = (title.contains(term) ? 2 : 0) + (text.contains(term) ? 1 : 0);
                if (h == 0) all = false;
                hits += h;
            }
            if (!all) continue;
            relevance.put(p, hits);
            list.add(p);
        }
        if (sort.equals("relevance")) list.sort(Comparator.comparing((Post p) -> -relevance.get(p)).thenComparing(p -> -p.score()));
        else if (sort.equals("comments")) list.sort(Comparator.comparing((Post p) -> -numComments(p)));
        else sortItems(list, sort);
        List<JsonObject> things = new ArrayList<>();
        for (Post p : list) things.add(link(p));
        return Reply.json(200, listing(things, req).toString());
    }

    private <T extends Item> void sortItems(List<T> list, String sort) {
        Comparator<Item> order;
        switch (sort) {
            case "new": order = Comparator.comparingLong(i -> -i.created); break;
            case "old": order = Comparator.comparingLong(i -> i.created); break;
            case "top": order = Comparator.comparingInt(i -> -i.score()); break;
            case "controversial": order = Comparator.comparingDouble(i -> -controversy(i)); break;
            case "rising": order = Comparator.comparingDouble(i -> -i.score() / Math.pow((now() - i.created) / 3600.0 + 2, 1.5)); break;
            case "gilded": order = Comparator.comparingLong(i -> -i.created); break;
            case "confidence": case "qa": order = Comparator.comparingDouble(i -> -confidence(i)); break;
            default: order = Comparator.comparingDouble(i -> -hot(i));
        }
        // stickied posts and comments lead the default orders (hot, best), as on the site
        if (!Arrays.asList("new", "old", "top", "controversial", "rising", "gilded").contains(sort)) {
            order = Comparator.comparing((Item i) -> i.stickied ? 0 : 1).thenComparing(order);
        }
        list.sort(order);
    }

    private static double hot(Item i) {
        int s = i.score();
        return Math.signum(s) * Math.log10(Math.max(Math.abs(s), 1)) + (i.created - 1134028003) / 45000.0;
    }

    private static double controversy(Item i) {
        if (i.ups <= 0 || i.downs <= 0) return 0;
        double balance = i.ups > i.downs ? (double) i.downs / i.ups : (double) i.ups / i.downs;
        return Math.pow(i.ups + i.downs, balance);
    }

    /** Lower bound of the Wilson interval of the up share, as the site's "best" order. */
    private static double confidence(Item i) {
        int n = i.ups + i.downs;
        if (n == 0) return 0;
        double z = 1.281551565545, phat = (double) i.ups / n;
        return (phat + z * z / (2 * n) - z * Math.sqrt((phat * (1 - phat) + z * z / (4 * n)) / n)) / (1 + z * z / n);
    }

    private boolean inTime(long created, String t, String sort) {
        if (t == null || !(sort.equals("top") || sort.equals("controversial"))) return true;
        long span;
        switch (t) {
            case "hour": span = 3600; break;
            case "day": span = 86400; break;
            case "week": span = 604800; break;
            case "month": span = 2592000; break;
            case "year": span = 31536000; break;
            default: return true;
        }
        return created >= now() - span;
    }

    /** Pages by after/before (fullnames) and limit (default 25, at most 100). */
    private static JsonObject listing(List<JsonObject> things, Req req) {
        int limit = 25;
        try {
            if (req.query.containsKey("limit")) limit = Math.max(1, Math.min(100, Integer.parseInt(req.query.get("limit"))));
        } catch (NumberFormatException ignored) {
            // keep the default
        }
        int from = 0, to = things.size();
        String after = req.query.get("after"), before = req.query.get("before");
        if (after != null && !after.isEmpty()) {
            from = Math.min(things.size(), indexOf(things, after) + 1);
            to = Math.min(things.size(), from + limit);
        } else if (before != null && !before.isEmpty()) {
            to = Math.max(0, indexOf(things, before));
            from = Math.max(0, to - limit);
        } else {
            to = Math.min(things.size(), limit);
        }
        JsonArray children = new JsonArray();
        for (int i = from; i < to; i++) children.add(things.get(i));
        String next = to < things.size() && to > from ? fullname(things.get(to - 1)) : null;
        String prev = from > 0 && to > from ? fullname(things.get(from)) : null;
        return obj("kind", "Listing", "data", obj("after", next, "before", prev, "dist", to - from, "children", children));
    }

    private static int indexOf(List<JsonObject> things, String name) {
        for (int i = 0; i < things.size(); i++) if (name.equals(fullname(things.get(i)))) return i;
        return things.size();
    }

    private static String fullname(JsonObject thing) {
        return thing.getAsJsonObject("data").get("name").getAsString();
    }

    // ---------------------------------------------------------------- comments

    private Reply comments(Req req, String postId, String focus) {
        Post p = posts.get(postId);
        if (p == null) return notFound();
        if (!canSee(community(p.sub))) return privateSub();
        String sort = req.query.getOrDefault("sort", "confidence");
        int[] budget = { Integer.parseInt(req.query.getOrDefault("limit", "200")) };
        JsonArray tree;
        if (focus != null) {
            Cmt target = comments.get(focus);
            if (target == null || !target.postId.equals(postId)) return notFound();
            int context = Integer.parseInt(req.query.getOrDefault("context", "0"));
            List<Cmt> chain = new ArrayList<>();
            chain.add(target);
            for (Cmt c = target; chain.size() <= context && c.parent.startsWith("t1_"); ) {
                c = comments.get(c.parent.substring(3));
                chain.add(0, c);
            }
            tree = chainTree(chain, 0, sort, budget);
        } else {
            tree = commentTree("t3_" + postId, 0, sort, budget);
        }
        JsonArray answer = new JsonArray();
        JsonArray linkChildren = new JsonArray();
        linkChildren.add(link(p));
        answer.add(obj("kind", "Listing", "data", obj("after", null, "before", null, "children", linkChildren)));
        answer.add(obj("kind", "Listing", "data", obj("after", null, "before", null, "children", tree)));
        return Reply.json(200, answer.toString());
    }

    private JsonArray chainTree(List<Cmt> chain, int index, String sort, int[] budget) {
        Cmt c = chain.get(index);
        budget[0]--;
        JsonArray replies = index == chain.size() - 1 ? commentTree("t1_" + c.id, index + 1, sort, budget) : chainTree(chain, index + 1, sort, budget);
        JsonArray one = new JsonArray();
        one.add(comment(c, index, replies));
        return one;
    }

    private List<Cmt> childrenOf(String parent) {
        List<Cmt> list = new ArrayList<>();
        for (Cmt c : comments.values()) if (c.parent.equals(parent)) list.add(c);
        return list;
    }

    /** Replies of parent in sort order; once the budget is spent the rest go into one "more". */
    private JsonArray commentTree(String parent, int depth, String sort, int[] budget) {
        List<Cmt> kids = childrenOf(parent);
        sortItems(kids, sort);
        JsonArray out = new JsonArray();
        for (int i = 0; i < kids.size(); i++) {
            if (budget[0] <= 0) {
                JsonArray ids = new JsonArray();
                int count = 0;
                for (Cmt rest : kids.subList(i, kids.size())) {
                    ids.add(rest.id);
                    count += 1 + descendants(rest.id);
                }
                Cmt first = kids.get(i);
                out.add(obj("kind", "more", "data", obj("count", count, "name", "t1_" + first.id, "id", first.id,
                        "parent_id", parent, "depth", depth, "children", ids)));
                break;
            }
            budget[0]--;
            Cmt c = kids.get(i);
            out.add(comment(c, depth, commentTree("t1_" + c.id, depth + 1, sort, budget)));
        }
        return out;
    }

    private int descendants(String id) {
        int n = 0;
        for (Cmt c : childrenOf("t1_" + id)) n += 1 + descendants(c.id);
        return n;
    }

    /** The asked comments, each followed by its whole subtree, flat in thread order. */
    private Reply moreChildren(Req req) {
        Map<String, String> f = req.form.isEmpty() ? req.query : req.form;
        String sort = f.getOrDefault("sort", "confidence");
        String linkId = f.getOrDefault("link_id", "");
        JsonArray things = new JsonArray();
        for (String id : f.getOrDefault("children", "").split(",")) {
            id = id.trim();
            if (id.startsWith("t1_")) id = id.substring(3);
            Cmt c = comments.get(id);
            if (c == null || !("t3_" + c.postId).equals(linkId)) continue;
            flatten(c, sort, things);
        }
        return Reply.json(200, obj("json", obj("errors", new JsonArray(), "data", obj("things", things))).toString());
    }

    private void flatten(Cmt c, String sort, JsonArray out) {
        // Every flattened comment gets depth 0 and empty replies. The site's morechildren instead
        // gives each comment its real depth, which the client uses to nest the flat list.
        out.add(comment(c, 0, new JsonArray()));
        List<Cmt> kids = childrenOf("t1_" + c.id);
        sortItems(kids, sort);
        for (Cmt kid : kids) flatten(kid, sort, out);
    }

    // ---------------------------------------------------------------- things as JSON

    private JsonObject link(Post p) {
        Community c = community(p.sub);
        boolean self = p.url == null && p.video == null && p.gallery == null && p.crosspostOf == null;
        String permalink = permalink(p);
        String url = p.video != null ? p.video : p.gallery != null ? SITE + "/gallery/" + p.id
                : p.crosspostOf != null ? SITE + permalink(posts.get(p.crosspostOf)) : self ? SITE + permalink : p.url;
        String author = p.deleted ? "[deleted]" : p.author;
        // upvote_ratio goes out as a JSON string such as "0.75", where the site sends a number.
        // thumbnail is only ever self or default, and archived is always false, where the site
        // gives image URLs and each post's real archive state.
        JsonObject d = obj("id", p.id, "name", "t3_" + p.id, "title", p.title, "author", author,
                "subreddit", p.sub, "subreddit_id", "t5_" + c.id, "url", url, "permalink", permalink, "domain", self ? "self." + p.sub : domain(url),
                "is_self", self, "selftext", p.deleted ? "[deleted]" : p.text == null ? "" : p.text,
                "selftext_html", p.text == null || p.deleted ? null : html(p.text),
                "created_utc", p.created, "edited", p.edited > 0 ? (Object) p.edited : (Object) false,
                "score", p.score(), "ups", p.ups, "downs", p.downs, "upvote_ratio", ratio(p),
                "num_comments", numComments(p), "num_reports", isMod(p.sub) ? p.reports : 0,
                "likes", likes(p), "saved", viewer != null && p.savedBy.contains(viewer.name),
                "hidden", viewer != null && p.hiddenBy.contains(viewer.name),
                "visited", viewer != null && viewer.visited.contains("t3_" + p.id),
                "over_18", p.over18, "stickied", p.stickied, "locked", p.locked, "archived", false,
                "distinguished", p.distinguished, "approved_by", p.approved ? c.moderators.get(0) : null,
                "link_flair_text", p.flairText, "link_flair_css_class", p.flairId, "link_flair_template_id", p.flairId,
                "author_flair_text", authorFlair(p.author, p.sub), "author_flair_css_class", null,
                "author_is_blocked", viewer != null && containsIgnoreCase(viewer.blocked, p.author),
                "thumbnail", self ? "self" : "default", "is_video", p.video != null, "send_replies", p.sendReplies,
                "gildings", gildings(p), "all_awardings", awardings(p), "media", null, "is_gallery", p.gallery != null);
        if (p.video != null) {
            // The video's size and length are fixed at 1280 by 720 and 30 seconds whatever the
            // file, where the site reports each video's own.
            JsonObject video = obj("fallback_url", p.video + "/DASH_720.mp4", "dash_url", p.video + "/DASHPlaylist.mpd",
                    "hls_url", p.video + "/HLSPlaylist.m3u8", "height", 720, "width", 1280, "duration", 30, "is_gif", false);
            d.add("media", obj("type", "v.redd.it", "reddit_video", video));
            d.add("preview", obj("enabled", false, "reddit_video_preview", video));
        }
        if (p.gallery != null) {
            JsonArray items = new JsonArray();
            JsonObject metadata = new JsonObject();
            long n = 1;
            for (String media : p.gallery) {
                items.add(obj("media_id", media, "id", n++));
                JsonArray previews = new JsonArray();
                previews.add(obj("x", 640, "y", 480, "u", "https://preview.redd.it/" + media + ".jpg?width=640"));
                metadata.add(media, obj("status", "valid", "e", "Image", "m", "image/jpg", "id", media, "p", previews));
            }
            d.add("gallery_data", obj("items", items));
            d.add("media_metadata", metadata);
        }
        if (p.crosspostOf != null && posts.containsKey(p.crosspostOf)) {
            JsonArray parents = new JsonArray();
            parents.add(link(posts.get(p.crosspostOf)).getAsJsonObject("data"));
            d.add("crosspost_parent_list", parents);
            d.addProperty("crosspost_parent", "t3_" + p.crosspostOf);
        }
        return obj("kind", "t3", "data", d);
    }

    private JsonObject comment(Cmt c, int depth, JsonArray replies) {
        Post p = posts.get(c.postId);
        JsonElement replyValue = replies.size() == 0 ? new JsonPrimitive("")
                : obj("kind", "Listing", "data", obj("after", null, "before", null, "children", replies));
        // score_hidden is always false here, where the site hides the scores of fresh comments in
        // subreddits that set a hiding period.
        JsonObject d = obj("id", c.id, "name", "t1_" + c.id, "author", c.deleted ? "[deleted]" : c.author,
                "body", c.deleted ? "[deleted]" : c.removed ? "[removed]" : c.body,
                "body_html", html(c.deleted ? "[deleted]" : c.removed ? "[removed]" : c.body),
                "parent_id", c.parent, "link_id", "t3_" + c.postId, "subreddit", c.sub, "subreddit_id", "t5_" + community(c.sub).id,
                "link_title", p.title, "link_url", p.url, "link_author", p.author,
                "permalink", permalink(p) + c.id + "/", "created_utc", c.created,
                "edited", c.edited > 0 ? (Object) c.edited : (Object) false, "score", c.score(), "ups", c.ups, "downs", c.downs,
                "controversiality", controversy(c) > 10 ? 1 : 0, "likes", likes(c),
                "saved", viewer != null && c.savedBy.contains(viewer.name), "score_hidden", false, "depth", depth,
                "stickied", c.stickied, "distinguished", c.distinguished, "removed", c.removed,
                "approved_by", c.approved ? community(c.sub).moderators.get(0) : null,
                "num_reports", isMod(c.sub) ? c.reports : 0, "author_flair_text", authorFlair(c.author, c.sub),
                "author_is_blocked", viewer != null && containsIgnoreCase(viewer.blocked, c.author),
                "send_replies", c.sendReplies, "gildings", gildings(c), "all_awardings", awardings(c), "replies", replyValue);
        return obj("kind", "t1", "data", d);
    }

    /** A comment as an inbox entry: a reply to the reader's post or comment, or a mention. */
    private JsonObject inboxComment(Cmt c, String type, Account reader) {
        JsonObject thing = comment(c, 0, new JsonArray());
        JsonObject d = thing.getAsJsonObject("data");
        Post p = posts.get(c.postId);
        d.addProperty("was_comment", true);
        d.addProperty("type", type);
        d.addProperty("subject", type.replace('_', ' '));
        d.addProperty("dest", reader.name);
        d.addProperty("new", reader.unread.contains("t1_" + c.id));
        d.addProperty("context", permalink(p) + c.id + "/?context=3");
        return thing;
    }

    private JsonObject message(Msg m, Account reader, JsonArray replies) {
        return obj("kind", "t4", "data", obj("id", m.id, "name", "t4_" + m.id, "author", m.author, "dest", m.dest,
                "subject", m.subject, "body", m.body, "body_html", html(m.body), "created_utc", m.created,
                "new", reader != null && reader.unread.contains("t4_" + m.id), "was_comment", false, "context", "",
                "first_message", m.first, "first_message_name", m.first == null ? null : "t4_" + m.first,
                "parent_id", m.first == null ? null : "t4_" + m.first,
                "subreddit", m.dest.startsWith("/r/") ? m.dest.substring(3) : null,
                "replies", replies == null || replies.size() == 0 ? new JsonPrimitive("")
                        : obj("kind", "Listing", "data", obj("after", null, "before", null, "children", replies))));
    }

    private JsonObject subreddit(Community c) {
        // over18 and user_is_banned are always false here, where the site sends each subreddit's
        // and viewer's real state.
        return obj("kind", "t5", "data", obj("id", c.id, "name", "t5_" + c.id, "display_name", c.name, "title", c.title,
                "url", "/r/" + c.name + "/", "public_description", c.publicDescription,
                "public_description_html", c.publicDescription == null ? null : html(c.publicDescription),
                "description", c.description, "description_html", c.description == null ? null : html(c.description),
                "subscribers", c.subscribers, "accounts_active", activeAccounts(c), "created_utc", c.created,
                "subreddit_type", c.isPrivate ? "private" : "public", "over18", false,
                "user_is_subscriber", viewer != null && viewer.subscriptions.contains(c.name.toLowerCase()),
                "user_is_moderator", isMod(c.name), "user_is_banned", false,
                "link_flair_enabled", c.flairEnabled && !c.linkFlair.isEmpty(), "user_flair_enabled_in_sr", c.flairEnabled));
    }

    private JsonObject accountData(Account a) {
        boolean mod = false;
        for (Community c : subs.values()) mod |= containsIgnoreCase(c.moderators, a.name);
        // Every account gets the same default avatar here, where the site sends each user's own
        // icon.
        return obj("id", a.id, "name", a.name, "created_utc", a.created, "link_karma", a.linkKarma,
                "comment_karma", a.commentKarma, "total_karma", a.linkKarma + a.commentKarma, "is_gold", a.gold, "is_mod", mod,
                "is_friend", viewer != null && containsIgnoreCase(viewer.friends, a.name),
                "is_blocked", viewer != null && containsIgnoreCase(viewer.blocked, a.name),
                "icon_img", "https://www.redditstatic.com/avatars/defaults/v2/avatar_default_1.png");
    }

    // ---------------------------------------------------------------- subreddits and users

    private Reply subredditAbout(String name) {
        Community c = subs.get(name.toLowerCase());
        if (c == null) return notFound();
        if (!canSee(c)) return privateSub();
        return Reply.json(200, subreddit(c).toString());
    }

    private Reply rules(String name) {
        Community c = subs.get(name.toLowerCase());
        if (c == null) return notFound();
        if (!canSee(c)) return privateSub();
        JsonArray rules = new JsonArray();
        int priority = 0;
        for (JsonObject r : c.rules) {
            String description = str(r, "description");
            rules.add(obj("kind", str(r, "kind"), "short_name", str(r, "short_name"), "violation_reason", str(r, "short_name"),
                    "description", description == null ? "" : description, "description_html", description == null ? null : html(description),
                    "created_utc", c.created, "priority", priority++));
        }
        // The site-wide rules are two fixed names here, not the site's own list.
        JsonArray siteRules = new JsonArray();
        siteRules.add("Spam");
        siteRules.add("Personal and confidential information");
        return Reply.json(200, obj("rules", rules, "site_rules", siteRules).toString());
    }

    private Reply moderators(String name) {
        Community c = subs.get(name.toLowerCase());
        if (c == null) return notFound();
        if (!canSee(c)) return privateSub();
        JsonArray children = new JsonArray();
        for (String mod : c.moderators) {
            // Every moderator is reported with full permissions ("all"), where the site lists each
            // moderator's own permissions.
            JsonArray perms = new JsonArray();
            perms.add("all");
            children.add(obj("name", mod, "id", "t2_" + account(mod).id, "date", c.created, "mod_permissions", perms));
        }
        return Reply.json(200, obj("kind", "UserList", "data", obj("children", children)).toString());
    }

    private Reply subredditList(Req req, String which) {
        List<Community> list = new ArrayList<>();
        String q = req.query.getOrDefault("q", "").toLowerCase();
        for (Community c : subs.values()) {
            switch (which) {
                case "mine":
                    if (viewer().subscriptions.contains(c.name.toLowerCase())) list.add(c);
                    break;
                case "search":
                    if (!c.isPrivate && (c.name.toLowerCase().contains(q) || String.valueOf(c.title).toLowerCase().contains(q)
                            || String.valueOf(c.publicDescription).toLowerCase().contains(q))) list.add(c);
                    break;
                case "popular":
                case "new":
                case "default":
                    if (!c.isPrivate && (!which.equals("default") || c.isDefault)) list.add(c);
                    break;
                default:
                    return notFound();
            }
        }
        if (which.equals("new")) list.sort(Comparator.comparingLong(c -> -c.created));
        else list.sort(Comparator.comparingInt(c -> -c.subscribers));
        List<JsonObject> things = new ArrayList<>();
        for (Community c : list) things.add(subreddit(c));
        return Reply.json(200, listing(things, req).toString());
    }

    private Reply subscribe(Map<String, String> f) {
        Account me = viewer();
        boolean sub = "sub".equals(f.get("action"));
        List<Community> targets = new ArrayList<>();
        for (String name : (f.getOrDefault("sr", "") + "," + f.getOrDefault("sr_name", "")).split(",")) {
            name = name.trim();
            if (name.isEmpty()) continue;
            Community c = name.startsWith("t5_") ? communityById(name.substring(3)) : subs.get(name.toLowerCase());
            if (c == null) return notFound();
            targets.add(c);
        }
        if (targets.isEmpty()) return error(400, "Bad Request");
        for (Community c : targets) {
            if (sub && !canSee(c)) return privateSub();
            if (sub ? me.subscriptions.add(c.name.toLowerCase()) : me.subscriptions.remove(c.name.toLowerCase())) c.subscribers += sub ? 1 : -1;
        }
        return ok();
    }

    private Reply userAbout(String name) {
        Account a = account(name);
        if (a == null) return notFound();
        return Reply.json(200, obj("kind", "t2", "data", accountData(a)).toString());
    }

    private Reply me() {
        JsonObject d = accountData(viewer());
        d.addProperty("gold_creddits", viewer.creddits);
        d.addProperty("coins", viewer.coins);
        d.addProperty("over_18", viewer.prefs.get("over_18").getAsBoolean());
        d.addProperty("has_mail", !viewer.unread.isEmpty());
        d.addProperty("inbox_count", viewer.unread.size());
        return Reply.json(200, d.toString());
    }

    private Reply userListing(Req req, String name, String where) {
        Account a = account(name);
        if (a == null) return notFound();
        boolean own = viewer == a;
        if (Arrays.asList("liked", "disliked", "hidden", "saved").contains(where) && !own) return error(403, "Forbidden");
        List<Item> items = new ArrayList<>();
        List<Item> all = new ArrayList<>(posts.values());
        all.addAll(comments.values());
        for (Item i : all) {
            if (i.deleted || !canSee(community(i.sub))) continue;
            boolean mine = i.author.equalsIgnoreCase(a.name);
            boolean take;
            switch (where) {
                case "overview": take = mine; break;
                case "submitted": take = mine && i instanceof Post; break;
                case "comments": take = mine && i instanceof Cmt; break;
                case "gilded": take = mine && i.gildings[0] + i.gildings[1] + i.gildings[2] > 0; break;
                case "liked": take = Integer.valueOf(1).equals(i.votes.get(a.name)); break;
                case "disliked": take = Integer.valueOf(-1).equals(i.votes.get(a.name)); break;
                case "hidden": take = i instanceof Post && ((Post) i).hiddenBy.contains(a.name); break;
                case "saved": take = i.savedBy.contains(a.name); break;
                default: return notFound();
            }
            if (take && inTime(i.created, req.query.get("t"), req.query.getOrDefault("sort", "new"))) items.add(i);
        }
        sortItems(items, req.query.getOrDefault("sort", "new"));
        List<JsonObject> things = new ArrayList<>();
        for (Item i : items) things.add(i instanceof Post ? link((Post) i) : comment((Cmt) i, 0, new JsonArray()));
        return Reply.json(200, listing(things, req).toString());
    }

    private Reply trophies(String name) {
        Account a = account(name);
        if (a == null) return notFound();
        JsonArray list = new JsonArray();
        for (JsonObject t : a.trophies) {
            list.add(obj("kind", "t6", "data", obj("name", str(t, "name"), "description", str(t, "description"),
                    "icon_40", "https:" + str(t, "icon") + "-40.png", "icon_70", "https:" + str(t, "icon") + "-70.png")));
        }
        return Reply.json(200, obj("kind", "TrophyList", "data", obj("trophies", list)).toString());
    }

    /** The old profile page, which the app scrapes for trophies when signed out. */
    private Reply profilePage(String name) {
        Account a = account(name);
        if (a == null) return html(404, "<html><body><h2>Not Found</h2></body></html>");
        StringBuilder page = new StringBuilder("<html><body><h1>").append(escape(a.name)).append("</h1><div class=\"trophy-area\">");
        for (JsonObject t : a.trophies) {
            page.append("<img class=\"trophy-icon\" src=\"").append(str(t, "icon")).append("-40.png\" /><br/><span class=\"trophy-name\">")
                    .append(escape(str(t, "name"))).append("</span>");
            if (str(t, "description") != null) page.append("<br/><span class=\"trophy-description\">").append(escape(str(t, "description"))).append("</span>");
        }
        return html(200, page.append("</div></body></html>").toString());
    }

    private Reply userList(Set<String> names) {
        JsonArray children = new JsonArray();
        for (String name : names) {
            Account a = account(name);
            if (a != null) children.add(obj("name", a.name, "id", "t2_" + a.id, "date", a.created, "rel_id", "r9_" + a.id));
        }
        return Reply.json(200, obj("kind", "UserList", "data", obj("children", children)).toString());
    }

    private Reply addFriend(String name) {
        Account a = account(name);
        if (a == null) {
            return Reply.json(400, obj("explanation", "that user doesn't exist", "message", "Bad Request",
                    "reason", "USER_DOESNT_EXIST").toString());
        }
        removeIgnoreCase(viewer().friends, a.name);
        viewer.friends.add(a.name);
        return Reply.json(200, obj("name", a.name, "id", "t2_" + a.id, "date", now()).toString());
    }

    private Reply relation(Set<String> set, String name) {
        return removeIgnoreCase(set, name) ? Reply.json(204, "") : Reply.json(400, obj("message", "Bad Request", "reason", "NOT_FRIEND").toString());
    }

    private Reply blockUser(String name) {
        Account a = account(name);
        if (a == null || a == viewer()) return Reply.json(400, obj("message", "Bad Request", "reason", "USER_DOESNT_EXIST").toString());
        removeIgnoreCase(viewer.blocked, a.name);
        viewer.blocked.add(a.name);
        return Reply.json(200, obj("name", a.name, "id", "t2_" + a.id, "date", now()).toString());
    }

    /** Blocks the author of a message or comment. */
    private Reply block(String fullname) {
        String author = null;
        if (fullname != null && fullname.startsWith("t4_") && messages.containsKey(fullname.substring(3))) author = messages.get(fullname.substring(3)).author;
        Item item = item(fullname);
        if (item instanceof Cmt) author = item.author;
        if (author == null) return notFound();
        return blockUser(author).status == 200 ? ok() : error(400, "Bad Request");
    }

    private Reply unfriend(Map<String, String> f) {
        String name = f.get("name");
        if (name == null && f.get("id") != null && f.get("id").startsWith("t2_")) {
            for (Account a : accounts.values()) if (a.id.equals(f.get("id").substring(3))) name = a.name;
        }
        if (name == null) return error(400, "Bad Request");
        Set<String> set = "enemy".equals(f.get("type")) ? viewer().blocked : viewer().friends;
        removeIgnoreCase(set, name);
        return ok();
    }

    // ---------------------------------------------------------------- multireddits

    private JsonObject labeledMulti(Multi multi) {
        JsonArray list = new JsonArray();
        for (String sub : multi.subs) list.add(obj("name", sub));
        return obj("kind", "LabeledMulti", "data", obj("name", multi.name, "display_name", multi.name,
                "path", "/user/" + multi.owner + "/m/" + multi.name, "visibility", multi.visibility, "subreddits", list,
                "created_utc", multi.created, "can_edit", viewer != null && viewer.name.equals(multi.owner)));
    }

    private Reply multisMine() {
        JsonArray list = new JsonArray();
        for (Multi multi : viewer().multis.values()) list.add(labeledMulti(multi));
        return Reply.json(200, list.toString());
    }

    private Reply multiWrite(Req req, String owner, String name) {
        Account o = account(owner);
        if (o == null) return notFound();
        Multi existing = o.multis.get(name.toLowerCase());
        if (req.method.equals("GET")) {
            return existing == null || (!"public".equals(existing.visibility) && viewer != o) ? notFound() : Reply.json(200, labeledMulti(existing).toString());
        }
        if (o != viewer()) return error(403, "Forbidden");
        if (req.method.equals("DELETE")) {
            return o.multis.remove(name.toLowerCase()) == null ? notFound() : Reply.json(204, "");
        }
        if (req.method.equals("POST") && existing != null) {
            return Reply.json(409, obj("explanation", "that multireddit already exists", "reason", "MULTI_EXISTS").toString());
        }
        if (!name.matches("[A-Za-z0-9_]{2,50}")) return Reply.json(400, obj("explanation", "invalid multi name", "reason", "BAD_MULTI_NAME").toString());
        JsonObject model;
        try {
            model = JsonParser.parseString(req.form.getOrDefault("model", "{}")).getAsJsonObject();
        } catch (RuntimeException e) {
            return Reply.json(400, obj("explanation", "invalid model", "reason", "JSON_PARSE_ERROR").toString());
        }
        Multi multi = existing != null ? existing : new Multi();
        multi.name = name;
        multi.owner = o.name;
        multi.visibility = model.has("visibility") ? model.get("visibility").getAsString() : "private";
        if (existing == null) multi.created = now();
        multi.subs.clear();
        for (JsonElement e : arr(model, "subreddits")) {
            String sub = str(e.getAsJsonObject(), "name");
            Community c = sub == null ? null : subs.get(sub.toLowerCase());
            if (c == null) return Reply.json(400, obj("explanation", "that subreddit doesn't exist", "reason", "SUBREDDIT_NOEXIST").toString());
            if (!containsIgnoreCase(multi.subs, c.name)) multi.subs.add(c.name);
        }
        o.multis.put(name.toLowerCase(), multi);
        return Reply.json(existing == null ? 201 : 200, labeledMulti(multi).toString());
    }

    // ---------------------------------------------------------------- flair

    private static JsonObject choice(JsonObject template, String text) {
        return obj("flair_css_class", str(template, "id"), "flair_template_id", str(template, "id"),
                "flair_text", text != null ? text : str(template, "text"), "flair_position", "right",
                "flair_text_editable", bool(template, "editable"));
    }

    private Reply flairSelector(String sr, String link) {
        Community c = sr == null ? null : subs.get(sr.toLowerCase());
        if (c == null) return notFound();
        if (!c.flairEnabled) return error(403, "Forbidden");
        Account me = viewer();
        List<JsonObject> templates = link != null ? c.linkFlair : c.userFlair;
        String currentId = null, currentText = null;
        if (link != null) {
            Post p = postOf(link);
            if (p == null) return notFound();
            currentId = p.flairId;
            currentText = p.flairText;
        } else if (me.userFlair.containsKey(c.name.toLowerCase())) {
            String[] flair = me.userFlair.get(c.name.toLowerCase()).split("\n", 2);
            currentId = flair[0];
            currentText = flair.length > 1 ? flair[1] : null;
        }
        JsonArray choices = new JsonArray();
        JsonObject current = obj("flair_css_class", null, "flair_template_id", null, "flair_text", null, "flair_position", "right");
        for (JsonObject t : templates) {
            choices.add(choice(t, null));
            if (str(t, "id").equals(currentId)) current = choice(t, currentText);
        }
        return Reply.json(200, obj("current", current, "choices", choices).toString());
    }

    private Reply linkFlair(String sr) {
        Community c = sr == null ? null : subs.get(sr.toLowerCase());
        if (c == null) return notFound();
        if (!c.flairEnabled) return error(403, "Forbidden");
        JsonArray list = new JsonArray();
        for (JsonObject t : c.linkFlair) {
            list.add(obj("id", str(t, "id"), "text", str(t, "text"), "text_editable", bool(t, "editable"), "css_class", str(t, "id"), "type", "text"));
        }
        return Reply.json(200, list.toString());
    }

    private Reply selectFlair(Map<String, String> f) {
        Community c = f.get("r") == null ? null : subs.get(f.get("r").toLowerCase());
        if (c == null) return notFound();
        if (!c.flairEnabled) return error(403, "Forbidden");
        Account me = viewer();
        String link = f.get("link"), templateId = f.get("flair_template_id");
        JsonObject template = null;
        for (JsonObject t : link != null ? c.linkFlair : c.userFlair) if (str(t, "id").equals(templateId)) template = t;
        if (templateId != null && !templateId.isEmpty() && template == null) {
            return Reply.json(200, obj("json", obj("errors", errors("BAD_FLAIR_TEMPLATE_ID", "that flair doesn't exist", "flair_template_id"))).toString());
        }
        String text = template == null ? null : bool(template, "editable") && f.get("text") != null && !f.get("text").isEmpty() ? f.get("text") : str(template, "text");
        if (link != null) {
            Post p = postOf(link);
            if (p == null) return notFound();
            if (!p.author.equalsIgnoreCase(me.name) && !isMod(p.sub)) return error(403, "Forbidden");
            p.flairId = template == null ? null : templateId;
            p.flairText = text;
        } else if (template == null) {
            me.userFlair.remove(c.name.toLowerCase());
        } else {
            me.userFlair.put(c.name.toLowerCase(), templateId + "\n" + text);
        }
        return Reply.json(200, obj("json", obj("errors", new JsonArray())).toString());
    }

    private String authorFlair(String author, String sub) {
        Account a = account(author);
        String flair = a == null ? null : a.userFlair.get(sub.toLowerCase());
        return flair == null ? null : flair.substring(flair.indexOf('\n') + 1);
    }

    private Reply postRequirements(String sr) {
        Community c = subs.get(sr.toLowerCase());
        if (c == null) return notFound();
        // The length limits and the empty blacklists are the same for every subreddit, and only
        // is_flair_required comes from the seed, where the site sends each subreddit's own
        // settings.
        return Reply.json(200, obj("is_flair_required", c.flairRequired, "title_text_max_length", 300, "title_text_min_length", 1,
                "body_restriction_policy", "none", "title_blacklisted_strings", new JsonArray(), "body_blacklisted_strings", new JsonArray(),
                "domain_blacklist", new JsonArray(), "guidelines_text", null).toString());
    }

    // ---------------------------------------------------------------- writes on posts and comments

    private Reply vote(String fullname, int dir) {
        Item i = item(fullname);
        if (i == null) return notFound();
        if (dir < -1 || dir > 1) return error(400, "Bad Request");
        Account me = viewer();
        int old = i.votes.getOrDefault(me.name, 0);
        if (old == 1) i.ups--;
        if (old == -1) i.downs--;
        if (dir == 1) i.ups++;
        if (dir == -1) i.downs++;
        if (dir == 0) i.votes.remove(me.name);
        else i.votes.put(me.name, dir);
        Account author = account(i.author);
        if (author != null && author != me) {
            if (i instanceof Post) author.linkKarma += dir - old;
            else author.commentKarma += dir - old;
        }
        return ok();
    }

    private Reply mark(String fullname, boolean on, boolean hide) {
        Item i = item(fullname);
        if (i == null || (hide && !(i instanceof Post))) return notFound();
        Set<String> set = hide ? ((Post) i).hiddenBy : i.savedBy;
        if (on) set.add(viewer().name);
        else set.remove(viewer().name);
        return ok();
    }

    private Reply storeVisits(String links) {
        for (String link : String.valueOf(links).split(",")) if (link.startsWith("t3_")) viewer().visited.add(link.trim());
        return ok();
    }

    private Reply delete(String fullname) {
        Item i = item(fullname);
        if (i == null) return notFound();
        if (!i.author.equalsIgnoreCase(viewer().name)) return error(403, "Forbidden");
        i.deleted = true;
        return ok();
    }

    private Reply comment(String parent, String text) {
        Account me = viewer;
        if (me == null) return userRequired();
        if (text == null || text.trim().isEmpty()) return jsonErrors("NO_TEXT", "we need something here", "text");
        if (parent != null && parent.startsWith("t4_")) return replyMessage(parent.substring(3), text);
        Item target = item(parent);
        if (target == null || target.deleted) return jsonErrors("DELETED_COMMENT", "that comment has been deleted", "parent");
        Post p = target instanceof Post ? (Post) target : posts.get(((Cmt) target).postId);
        if (p.locked && !isMod(p.sub)) return jsonErrors("THREAD_LOCKED", "comments are locked", "parent");
        Cmt c = new Cmt();
        c.id = newId();
        c.postId = p.id;
        c.sub = p.sub;
        c.parent = parent;
        c.author = me.name;
        c.body = text;
        c.created = now();
        c.ups = 1;
        c.votes.put(me.name, 1);
        comments.put(c.id, c);
        Account to = account(target.author);
        if (to != null && to != me && target.sendReplies && !containsIgnoreCase(to.blocked, me.name)) to.unread.add("t1_" + c.id);
        for (Account mentioned : accounts.values()) {
            if (mentioned != me && mentioned != to && text.toLowerCase().contains("u/" + mentioned.name.toLowerCase())) mentioned.unread.add("t1_" + c.id);
        }
        return things(comment(c, 0, new JsonArray()));
    }

    private Reply replyMessage(String id, String text) {
        Msg to = messages.get(id);
        if (to == null) return jsonErrors("NO_THING_ID", "that message doesn't exist", "thing_id");
        Msg m = new Msg();
        m.id = newId();
        m.author = viewer.name;
        m.dest = to.author.equalsIgnoreCase(viewer.name) ? to.dest : to.author;
        m.subject = to.subject.startsWith("re: ") ? to.subject : "re: " + to.subject;
        m.body = text;
        m.first = to.first != null ? to.first : to.id;
        m.created = now();
        messages.put(m.id, m);
        deliver(m);
        return things(message(m, viewer, null));
    }

    private Reply editText(String fullname, String text) {
        Item i = item(fullname);
        if (i == null || i.deleted) return notFound();
        if (!i.author.equalsIgnoreCase(viewer().name)) return jsonErrors("NOT_AUTHOR", "you can't edit that", "thing_id");
        if (i instanceof Post && ((Post) i).text == null) return jsonErrors("NOT_AUTHOR", "only self posts have text", "thing_id");
        if (text == null || text.trim().isEmpty()) return jsonErrors("NO_TEXT", "we need something here", "text");
        i.edited = now();
        if (i instanceof Post) {
            ((Post) i).text = text;
            return things(link((Post) i));
        }
        ((Cmt) i).body = text;
        return things(comment((Cmt) i, 0, new JsonArray()));
    }

    private Reply submit(Map<String, String> f) {
        if (viewer == null) return userRequired();
        String kind = f.getOrDefault("kind", "link"), title = f.get("title"), url = f.get("url");
        Community c = f.get("sr") == null ? null : subs.get(f.get("sr").trim().replaceFirst("^/?r/", "").toLowerCase());
        if (c == null) return jsonErrors("SUBREDDIT_NOEXIST", "that subreddit doesn't exist", "sr");
        if (!canSee(c)) return jsonErrors("SUBREDDIT_NOTALLOWED", "you aren't allowed to post there", "sr");
        if (title == null || title.trim().isEmpty()) return jsonErrors("NO_TEXT", "we need something here", "title");
        if (title.length() > 300) return jsonErrors("TOO_LONG", "this is too long (max: 300)", "title");
        Post cross = null;
        if (kind.equals("crosspost")) {
            cross = postOf(f.get("crosspost_fullname"));
            if (cross == null) return jsonErrors("INVALID_CROSSPOST_THING", "that post can't be crossposted", "crosspost_fullname");
        } else if (!kind.equals("self") && (url == null || url.trim().isEmpty())) {
            return jsonErrors("NO_URL", "a url is required", "url");
        }
        String flairId = f.get("flair_id");
        JsonObject template = null;
        for (JsonObject t : c.linkFlair) if (str(t, "id").equals(flairId)) template = t;
        if (c.flairRequired && template == null) {
            return jsonErrors("SUBMIT_VALIDATION_FLAIR_REQUIRED", "Your post must contain post flair.", "flair");
        }
        Post p = new Post();
        p.id = newId();
        p.sub = c.name;
        p.author = viewer.name;
        p.title = title.trim();
        p.created = now();
        p.ups = 1;
        p.votes.put(viewer.name, 1);
        if (kind.equals("self")) p.text = f.getOrDefault("text", "");
        else if (cross != null) p.crosspostOf = cross.id;
        else p.url = url.trim();
        p.over18 = "true".equals(f.get("nsfw"));
        p.sendReplies = !"false".equals(f.get("sendreplies"));
        if (template != null) {
            p.flairId = flairId;
            p.flairText = bool(template, "editable") && f.get("flair_text") != null ? f.get("flair_text") : str(template, "text");
        }
        posts.put(p.id, p);
        return Reply.json(200, obj("json", obj("errors", new JsonArray(), "data", obj("url", SITE + permalink(p), "id", p.id,
                "name", "t3_" + p.id, "drafts_count", 0))).toString());
    }

    private Reply moderate(String action, Map<String, String> f) {
        Item i = item(f.get("id"));
        if (i == null) return notFound();
        viewer();
        if (!isMod(i.sub)) return error(403, "Forbidden");
        switch (action) {
            case "remove": i.removed = true; i.approved = false; break;
            case "approve": i.approved = true; i.removed = false; i.reports = 0; break;
            case "lock": case "unlock":
                if (!(i instanceof Post)) return error(400, "Bad Request");
                ((Post) i).locked = action.equals("lock");
                break;
            case "set_subreddit_sticky": i.stickied = "true".equals(f.get("state")); break;
            case "distinguish":
                // Only how=yes marks a moderator distinguish, and any other value clears it, where
                // the site also accepts admin and special.
                i.distinguished = "yes".equals(f.get("how")) ? "moderator" : null;
                if (i instanceof Cmt) i.stickied = i.distinguished != null && "1".equals(f.get("sticky"));
                break;
        }
        return ok();
    }

    private Reply markNsfw(String fullname, boolean nsfw) {
        Post p = postOf(fullname);
        if (p == null) return notFound();
        if (!p.author.equalsIgnoreCase(viewer().name) && !isMod(p.sub)) return error(403, "Forbidden");
        p.over18 = nsfw;
        return ok();
    }

    private Reply sendReplies(String fullname, boolean state) {
        Item i = item(fullname);
        if (i == null) return notFound();
        if (!i.author.equalsIgnoreCase(viewer().name)) return error(403, "Forbidden");
        i.sendReplies = state;
        return ok();
    }

    private Reply report(String fullname, String reason, String other) {
        Item i = item(fullname);
        if (i == null) return notFound();
        viewer();
        i.reports++;
        i.removalReason = "other".equals(reason) ? other : reason;
        return ok();
    }

    private Reply modqueue(Req req) {
        List<Item> queue = new ArrayList<>();
        List<Item> all = new ArrayList<>(posts.values());
        all.addAll(comments.values());
        for (Item i : all) if (i.reports > 0 && !i.approved && !i.removed && !i.deleted && containsIgnoreCase(community(i.sub).moderators, viewer().name)) queue.add(i);
        sortItems(queue, "new");
        List<JsonObject> things = new ArrayList<>();
        for (Item i : queue) things.add(i instanceof Post ? link((Post) i) : comment((Cmt) i, 0, new JsonArray()));
        return Reply.json(200, listing(things, req).toString());
    }

    private Reply gild(String fullname, String type) {
        Item i = item(fullname);
        if (i == null) return notFound();
        int level = "gid_1".equals(type) ? 0 : "gid_2".equals(type) ? 1 : "gid_3".equals(type) ? 2 : -1;
        if (level < 0) return jsonErrors("INVALID_OPTION", "that option is not valid", "gild_type");
        Account me = viewer();
        if (i.author.equalsIgnoreCase(me.name)) return jsonErrors("SELF_GILDING_NOT_ALLOWED", "you can't gild your own posts", "thing_id");
        int price = GILD_PRICES[level];
        if (me.coins < price) {
            return Reply.json(200, obj("json", obj("errors", errors("INSUFFICIENT_COINS", "you don't have enough coins", "gild_type"),
                    "data", obj("account_balance", me.coins, "price", price))).toString());
        }
        me.coins -= price;
        i.gildings[level]++;
        return Reply.json(200, obj("json", obj("errors", new JsonArray())).toString());
    }

    // ---------------------------------------------------------------- messages

    private Reply compose(Map<String, String> f) {
        if (viewer == null) return userRequired();
        String to = f.getOrDefault("to", "").trim();
        if (to.startsWith("/u/")) to = to.substring(3);
        Community modmail = to.startsWith("/r/") ? subs.get(to.substring(3).toLowerCase()) : null;
        Account a = account(to);
        if (modmail == null && a == null) return jsonErrors("USER_DOESNT_EXIST", "that user doesn't exist", "to");
        if (f.get("subject") == null || f.get("subject").trim().isEmpty()) return jsonErrors("NO_SUBJECT", "please enter a subject", "subject");
        if (f.get("text") == null || f.get("text").trim().isEmpty()) return jsonErrors("NO_TEXT", "we need something here", "text");
        Msg m = new Msg();
        m.id = newId();
        m.author = viewer.name;
        m.dest = modmail != null ? "/r/" + modmail.name : a.name;
        m.subject = f.get("subject").trim();
        m.body = f.get("text");
        m.created = now();
        messages.put(m.id, m);
        deliver(m);
        return Reply.json(200, obj("json", obj("errors", new JsonArray())).toString());
    }

    /** Marks a new message unread for its readers, unless they blocked the sender. */
    private void deliver(Msg m) {
        List<Account> readers = new ArrayList<>();
        if (m.dest.startsWith("/r/")) for (String mod : community(m.dest.substring(3)).moderators) readers.add(account(mod));
        else readers.add(account(m.dest));
        for (Account r : readers) if (r != null && r != viewer && !containsIgnoreCase(r.blocked, m.author)) r.unread.add("t4_" + m.id);
    }

    private boolean readsMessage(Account me, Msg m) {
        if (m.dest.startsWith("/r/")) return containsIgnoreCase(community(m.dest.substring(3)).moderators, me.name);
        return (m.dest.equalsIgnoreCase(me.name) && !containsIgnoreCase(me.blocked, m.author)) || m.author.equalsIgnoreCase(me.name);
    }

    private Reply inbox(Req req, String where) {
        Account me = viewer();
        List<Object[]> entries = new ArrayList<>();
        boolean threads = where.equals("messages") || where.equals("moderator");
        Map<String, JsonArray> replies = new HashMap<>();
        for (Msg m : messages.values()) {
            if (!readsMessage(me, m)) continue;
            boolean modmail = m.dest.startsWith("/r/");
            boolean received = m.dest.equalsIgnoreCase(me.name) || (modmail && !m.author.equalsIgnoreCase(me.name));
            boolean take;
            switch (where) {
                case "inbox": take = received && !modmail; break;
                case "unread": take = received && me.unread.contains("t4_" + m.id); break;
                case "sent": take = m.author.equalsIgnoreCase(me.name); break;
                case "messages": take = !modmail; break;
                case "moderator": take = modmail; break;
                default: take = false;
            }
            if (!take) continue;
            if (threads && m.first != null && messages.containsKey(m.first)) {
                replies.computeIfAbsent(m.first, k -> new JsonArray()).add(message(m, me, null));
                continue;
            }
            entries.add(new Object[] { m.created, m });
        }
        if (Arrays.asList("inbox", "unread", "comments", "selfreply", "mentions").contains(where)) {
            for (Cmt c : comments.values()) {
                if (c.deleted || c.author.equalsIgnoreCase(me.name) || containsIgnoreCase(me.blocked, c.author)) continue;
                Item parent = item(c.parent);
                boolean toMe = parent != null && parent.author.equalsIgnoreCase(me.name) && parent.sendReplies;
                String type = !toMe ? "username_mention" : parent instanceof Post ? "post_reply" : "comment_reply";
                boolean mention = !toMe && c.body.toLowerCase().contains("u/" + me.name.toLowerCase());
                if (!toMe && !mention) continue;
                boolean take = where.equals("inbox") || (where.equals("unread") && me.unread.contains("t1_" + c.id))
                        || (where.equals("comments") && type.equals("comment_reply")) || (where.equals("selfreply") && type.equals("post_reply"))
                        || (where.equals("mentions") && mention);
                if (take) entries.add(new Object[] { c.created, inboxComment(c, type, me) });
            }
        }
        entries.sort(Comparator.comparingLong(e -> -(Long) e[0]));
        List<JsonObject> things = new ArrayList<>();
        for (Object[] e : entries) things.add(e[1] instanceof Msg ? message((Msg) e[1], me, replies.get(((Msg) e[1]).id)) : (JsonObject) e[1]);
        JsonObject answer = listing(things, req);
        if (me.prefs.has("mark_messages_read") && me.prefs.get("mark_messages_read").getAsBoolean()
                && (where.equals("inbox") || where.equals("unread"))) {
            for (JsonObject t : things) me.unread.remove(fullname(t));
        }
        return Reply.json(200, answer.toString());
    }

    private Reply readState(String ids, boolean unread) {
        Account me = viewer();
        for (String id : String.valueOf(ids).split(",")) {
            id = id.trim();
            if (unread) me.unread.add(id);
            else me.unread.remove(id);
        }
        return ok();
    }

    // ---------------------------------------------------------------- helpers

    private static long now() {
        return Instant.now().getEpochSecond();
    }

    private String newId() {
        return Long.toString(nextId++, 36);
    }

    private Account account(String name) {
        return name == null ? null : accounts.get(name.toLowerCase());
    }

    private String viewerName() {
        return viewer == null ? null : viewer.name;
    }

    private Community community(String name) {
        return subs.get(name.toLowerCase());
    }

    private Community communityById(String id) {
        for (Community c : subs.values()) if (c.id.equals(id)) return c;
        return null;
    }

    private boolean canSee(Community c) {
        return !c.isPrivate || (viewer != null && (viewer.subscriptions.contains(c.name.toLowerCase()) || containsIgnoreCase(c.moderators, viewer.name)));
    }

    private boolean isMod(String sub) {
        return viewer != null && containsIgnoreCase(community(sub).moderators, viewer.name);
    }

    /**
     * Counts only accounts that hold an unexpired access token issued here and subscribe to c, so
     * it reads 0 until someone signs in. The site derives this figure from its own traffic.
     */
    private int activeAccounts(Community c) {
        Set<String> active = new HashSet<>();
        for (Token t : accessTokens.values()) {
            Account a = account(t.user);
            if (t.expires >= now() && a != null && a.subscriptions.contains(c.name.toLowerCase())) active.add(a.name);
        }
        return active.size();
    }

    private Item item(String fullname) {
        if (fullname == null) return null;
        if (fullname.startsWith("t3_")) return posts.get(fullname.substring(3));
        if (fullname.startsWith("t1_")) return comments.get(fullname.substring(3));
        return null;
    }

    private Post postOf(String fullname) {
        Item i = item(fullname);
        return i instanceof Post ? (Post) i : null;
    }

    private Post findVideo(String id) {
        for (Post p : posts.values()) if (p.video != null && p.video.endsWith("/" + id)) return p;
        return null;
    }

    private Reply toPost(Post p) {
        return p == null ? notFound() : redirect(301, SITE + permalink(p));
    }

    private int numComments(Post p) {
        int n = 0;
        for (Cmt c : comments.values()) if (c.postId.equals(p.id) && !c.deleted) n++;
        return n;
    }

    private static String ratio(Post p) {
        int n = p.ups + p.downs;
        return n == 0 ? "1.0" : String.format(Locale.US, "%.2f", (double) p.ups / n);
    }

    private Object likes(Item i) {
        Integer v = viewer == null ? null : i.votes.get(viewer.name);
        return v == null ? null : (Object) (v > 0);
    }

    private static JsonObject gildings(Item i) {
        return obj("gid_1", i.gildings[0], "gid_2", i.gildings[1], "gid_3", i.gildings[2]);
    }

    private static JsonArray awardings(Item i) {
        String[] names = { "Silver", "Gold", "Platinum" };
        JsonArray list = new JsonArray();
        for (int level = 2; level >= 0; level--) {
            if (i.gildings[level] == 0) continue;
            list.add(obj("id", "gid_" + (level + 1), "name", names[level], "description", "Gives the " + names[level] + " award.",
                    "count", i.gildings[level], "icon_url", "https://www.redditstatic.com/gold/awards/icon/" + names[level].toLowerCase() + "_64.png"));
        }
        return list;
    }

    private String permalink(Post p) {
        String slug = p.title.toLowerCase().replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        if (slug.length() > 50) slug = slug.substring(0, 50);
        return "/r/" + p.sub + "/comments/" + p.id + "/" + slug + "/";
    }

    private static String domain(String url) {
        try {
            String host = new java.net.URI(url).getHost();
            return host == null ? "" : host.startsWith("www.") ? host.substring(4) : host;
        } catch (java.net.URISyntaxException e) {
            return "";
        }
    }

    /** Markdown paragraphs as the site sends them: HTML, itself HTML-escaped. */
    private static String html(String text) {
        // Only bold and italic become tags, and paragraphs split on blank lines. There are no
        // links, lists, quotes or code blocks, so most markdown the site would render arrives here
        // as plain escaped text.
        StringBuilder inner = new StringBuilder("<div class=\"md\">");
        for (String paragraph : text.split("\n\\s*\n")) {
            String p = escape(paragraph.trim()).replaceAll("\\*\\*(.+?)\\*\\*", "<strong>$1</strong>").replaceAll("\\*(.+?)\\*", "<em>$1</em>");
            inner.append("<p>").append(p.replace("\n", "<br/>")).append("</p>\n");
        }
        return escape(inner.append("</div>").toString());
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String enc(String s) {
        return java.net.URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static boolean containsIgnoreCase(Iterable<String> names, String name) {
        if (name == null) return false;
        for (String n : names) if (n.equalsIgnoreCase(name)) return true;
        return false;
    }

    private static boolean removeIgnoreCase(Set<String> names, String name) {
        return name != null && names.removeIf(n -> n.equalsIgnoreCase(name));
    }

    private static JsonArray errors(String reason, String explanation, String field) {
        JsonArray error = new JsonArray();
        error.add(reason);
        error.add(explanation);
        error.add(field);
        JsonArray list = new JsonArray();
        list.add(error);
        return list;
    }

    private static Reply jsonErrors(String reason, String explanation, String field) {
        return Reply.json(200, obj("json", obj("errors", errors(reason, explanation, field))).toString());
    }

    private static Reply userRequired() {
        return jsonErrors("USER_REQUIRED", "Please log in to do that.", null);
    }

    private static Reply things(JsonObject thing) {
        JsonArray list = new JsonArray();
        list.add(thing);
        return Reply.json(200, obj("json", obj("errors", new JsonArray(), "data", obj("things", list))).toString());
    }

    private static Reply ok() {
        return Reply.json(200, "{}");
    }

    private static Reply notFound() {
        return error(404, "Not Found");
    }

    private static Reply privateSub() {
        return Reply.json(403, obj("reason", "private", "message", "Forbidden", "error", 403).toString());
    }

    private static Reply error(int status, String message) {
        return Reply.json(status, obj("message", message, "error", status).toString());
    }

    private static Reply html(int status, String body) {
        return Reply.bytes(status, "text/html; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply redirect(int status, String location) {
        return html(status, "<a href=\"" + escape(location) + "\">moved</a>").header("Location", location);
    }

    /** A JSON object from name/value pairs; values may be null, strings, numbers, booleans or JSON. */
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            String k = (String) pairs[i];
            if (v == null) o.add(k, JsonNull.INSTANCE);
            else if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else o.addProperty(k, v.toString());
        }
        return o;
    }

    private static JsonArray arr(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static long num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : 0;
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }
}
