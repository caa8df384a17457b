/*
 * Maps a URL to the Intent that should open it. The constructor parses the URL and rewrites reddit
 * variants to a plain reddit URL: the amp subdomain, the google.com/amp wrapper, mail
 * click-tracking links and app links. getIntent then tries a fixed chain of matchers over the
 * shared url and uri fields and returns the first non-null result, with the in-app browser as the
 * last resort. setForceBrowser must be called before getIntent to skip the chain. Static helpers
 * classify links (reddit, YouTube, PDF, video, gallery), choose an in-app or external intent for a
 * Link, open crossposts and load thumbnails.
 */
package com.cysario.baconreader;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cysario.baconreader.data.LinksetKey;
import com.cysario.baconreader.data.RedditId;
import com.cysario.baconreader.imageutils.ImgurHandler;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.reddit.RedditVideo;
import com.cysario.baconreader.reddit_gallery.RedditImage;
import com.cysario.baconreader.utils.StringUtils;
import com.cysario.baconreader.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.HttpUrl;
import com.cysario.baconreader.ui.main.MainActivity;

public class LinkProcessor {

    public final static boolean DEBUG = true;
    public final static String TAG = "LinkDispatcher";

    /**
     * Has no trailing slash, so every path appended to it keeps its own leading "/".
     */
    public final static String REDDIT_URL_HTTPS = "https://www.reddit.com";

    private static final String HOST_AMP = "amp";
    /**
     * Has a trailing slash, which is why getRedditUrl strips a leading "/" before appending.
     */
    private static final String REDDIT_URL_HTTP = "http://reddit.com/";
    private static final String AMP_REDDIT_PREFIX = "amp.reddit.com";
    private static final String SCHEME_HTTP = "http";
    private static final String REDDIT_MAIL_CLICK = "click.redditmail.com";
    private static final String REDDIT_APP_LINK = "reddit.app.link";
    
    private Context context;
    private String url;
    private Uri uri;
    private boolean forceBrowser = false;
    
    /**
     * uri must be set before handleRedditSpecific runs, because its checks read both url and uri.
     */
    public LinkProcessor(Context context, String url) {
        this.url = url;
        this.context = context;
        if (url != null) {
            uri = Uri.parse(url);
        }
        handleRedditSpecific();
        log("create w/uri = " + uri);
    }

    /**
     * The branches are exclusive, so at most one rewrite applies. Each branch that changes url
     * also reparses uri so that the two stay consistent.
     */
    private void handleRedditSpecific() {
        if (isReddit()) {
            // handle amp subdomain
            final String noWwwUrl = url.replace("www.", "");
            final Uri noWwwUri = Uri.parse(noWwwUrl);
            final String host = noWwwUri.getHost();

            if (host != null && host.startsWith(HOST_AMP)) {
                // this converts amp.reddit.com/r to reddit.com/r
                url = url.replace("amp.", "");
                uri = Uri.parse(url);
            }
        } else if (isRedditAmp()) { // e.g. "https://www.google.com/amp/s/amp.reddit.com/r/dankchristianmemes"
            // converting back to a regular reddit url
            final String pathAfterDomain = url.substring(url.indexOf(AMP_REDDIT_PREFIX) + AMP_REDDIT_PREFIX.length());

            url = REDDIT_URL_HTTPS + pathAfterDomain;
            uri = Uri.parse(url);
        } else if (url.contains(REDDIT_MAIL_CLICK)) {
            try {
                final String utf8Url = URLDecoder.decode(url, String.valueOf(StandardCharsets.UTF_8));
                final int start = utf8Url.indexOf(REDDIT_URL_HTTPS);
                if (start >= 0) {
                    int end = utf8Url.indexOf("?", start);
                    if (end < 0) end = utf8Url.length();
                    final String redditUrl = utf8Url.substring(start, end);

                    url = redditUrl;
                    uri = Uri.parse(redditUrl);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (url.contains(REDDIT_APP_LINK)) {
            final String redditUrl = getRedditAppLink();

            if (redditUrl != null) {
                url = redditUrl;
                uri = Uri.parse(redditUrl);
            }
        }
    }

    public String getUrl() {
        return url;
    }
    
    public Uri getUri() {
        return uri;
    }

    /** Force special links to be handled in the browser when they would otherwise be handled
     * internally.
     */
    void setForceBrowser(boolean force) {
        forceBrowser = force;
    }
    
    public boolean isReddit() {
        return isReddit(url);
    }

    private boolean isRedditAmp() {
        return uri.getHost() != null && uri.getPath() != null && uri.getHost().contains("google.com")
                && uri.getPath().startsWith("/amp/") && uri.getPath().contains(AMP_REDDIT_PREFIX);
    }

    private String getRedditAppLink() {
        String redditUrl;

        try {
            final String utf8Url = URLDecoder.decode(url, String.valueOf(StandardCharsets.UTF_8));
            final HttpUrl appLinkUrl = HttpUrl.parse(utf8Url);

            if (appLinkUrl != null) {
                redditUrl = appLinkUrl.queryParameter("$original_url");

                if (TextUtils.isEmpty(redditUrl)) {
                    final String domain = appLinkUrl.queryParameter("referrer_domain");
                    final String path = appLinkUrl.queryParameter("referrer_url");

                    // A referrer_url of length 1 (such as "/") is treated as missing.
                    if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(path) && path.length() > 1) {
                        redditUrl = domain + path;
                    } else {
                        redditUrl = appLinkUrl.queryParameter("$og_redirect");
                    }
                }

                if (redditUrl != null) {
                    // startsWith("http") also matches "https", so only relative values get the
                    // prefix.
                    if (!redditUrl.startsWith(SCHEME_HTTP)) {
                        redditUrl = REDDIT_URL_HTTPS + redditUrl;
                    }

                    if (redditUrl.contains("?")) {
                        redditUrl = redditUrl.substring(0, redditUrl.indexOf("?"));
                    }

                    return redditUrl;
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }
    
    /**
     * Matches paths like "/u/name" or "/user/name/..." and opens ProfileActivity with the second
     * segment as the user. This matcher is first in getIntent, so a deeper path under a user opens
     * the profile. The one exception is a multi path, with "m" as the third segment, which returns
     * null here so that redirectToPublicMulti can handle it.
     */
    private Intent getUserIntent() {
        if (!isReddit()) return null;

        Intent intent = null;
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 2 && (segments.get(0).equals("u") || segments.get(0).equals("user"))) {
            // "http://reddit.com/u/user/m/multiname"
            if (segments.size() >= 3 && segments.get(2).equals("m")) {
                return null;
            }

            String user = segments.get(1);
            log("getUserIntent w/user = " + user);
            intent = new Intent(context, ProfileActivity.class);
            intent.putExtra("user", user);
        }
        return intent;
    }

    /**
     * Matches exactly four segments of the form u|user/{user}/m/{multi}. For example,
     * "/user/name/m/funny" opens MainActivity with a RedditId built from the multi name, the flag
     * true and the user.
     */
    private Intent redirectToPublicMulti() {
        if (!isReddit()) return null;

        Intent intent = null;
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 4 && (segments.get(0).equals("u") || segments.get(0).equals("user")) && segments.get(2).equals("m")) {
            // "http://reddit.com/u/user/m/multiname"
            String user = segments.get(1);
            String multiName = segments.get(3);
            log("redirectToPublicMulti to public multi w/user = " + user + ", w/multi = " + multiName);
            intent = new Intent(context, MainActivity.class);
            intent.putExtra("redditId", new RedditId(multiName, true, user).toString());
        }

        return intent;
    }

    /**
     * Holds the post id taken from a comments URL, an optional comment id, and the number of
     * parent comments to show from the "context" query parameter.
     */
    public static class CommentUrlData {
        public String linkId;
        String commentId;
        int parents;

        CommentUrlData(String linkId, String commentId, int parents) {
            this.linkId = linkId;
            this.commentId = commentId;
            this.parents = parents;
        }
    }
    
    /**
     * Expects the layout r/{sub}/comments/{linkId}/{slug}/{commentId}. For example,
     * "/r/pics/comments/abc/title/def?context=3" gives linkId abc, commentId def and parents 3.
     * With four or five segments only the post is returned. With fewer than four the result is
     * null, and a non-numeric context leaves parents at 0.
     */
    private CommentUrlData breakdownCommentLink() {
        int parents = 0;
        String parentsParam = uri.getQueryParameter("context");
        if (parentsParam != null) {
            try {
                parents = Integer.parseInt(parentsParam);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        List<String> segments = uri.getPathSegments();

        if (segments.size() >= 6) {
            String linkId = segments.get(3);
            String commentId = segments.get(5);

            if (commentId.length() > 0) {
                log("breakdownCommentLink w/size = " + segments.size() + ", w/linkId = " + linkId + ", w/commentId = " + commentId);
                return new CommentUrlData(linkId, commentId, parents);
            }
        }

        if (segments.size() >= 4) {
            String linkId = segments.get(3);
            log("breakdownCommentLink w/size = " + segments.size() + ", w/linkId = " + linkId);
            return new CommentUrlData(linkId, null, parents);
        }

        return null;
    }
    
    private Intent getCommentsIntent() {
        Intent intent = null;

        // The "/comments/" check runs on the whole URL string. breakdownCommentLink still relies
        // on fixed segment positions, and a null result lets the chain continue.
        if (isReddit() && url.contains("/comments/")) {
            CommentUrlData commentData = breakdownCommentLink();
            if (commentData == null) return null;

            log("getCommentsIntent w/linkId = " + commentData.linkId + ", w/parent = " + commentData.parents);
            intent = new Intent(context, DetailActivity.class);
            intent.putExtra("link_id", commentData.linkId);
            intent.putExtra("parents", commentData.parents);
            if (commentData.commentId != null) {
                intent.putExtra("comment_id", commentData.commentId);
            }
        }

        return intent;
    }
    
    private Intent getMessageIntent() {
        Intent intent = null;
        
        // Only the exact path "/message/compose" matches. The "to" parameter is required and is
        // URL-decoded before it is passed on as the recipient.
        if (isReddit() && "/message/compose".equals(uri.getPath())) {
            String user = uri.getQueryParameter("to");
            if (user == null) return null;
            user = Utils.urlDecode(user);
            log("getMessageIntent w/user = " + user);
            intent = new Intent(context, ComposeMessageActivity.class);
            intent.putExtra("user", user);
        }

        return intent;
    }
    
    /**
     * True for the site root, for a single sort segment such as "/top", for "/r/{name}", and for
     * "/r/{name}/{sort}" when the sort is in RedditApi.SORT_KEYS. The single-segment case checks
     * RedditApi.COMMENT_SORT_KEYS instead.
     */
    public boolean isSubreddit() {
        if (!isReddit()) return false;

        if (uri.getPathSegments().size() == 0) return true;

        // special case for sorted link without /r/[name]
        // this allows 'reddit.com/top' to skip default subscription list
        if (uri.getPathSegments().size() == 1 && isSubredditSortSegment(uri.getLastPathSegment())) return true;

        List<String> sortKeys = new ArrayList<>();
        Collections.addAll(sortKeys, RedditApi.SORT_KEYS);

        List<String> segments = uri.getPathSegments();
        if (
                (segments.size() == 2 && segments.get(0).equals("r")) ||
                (segments.size() == 3 && segments.get(0).equals("r") && sortKeys.contains(segments.get(2)))
                ) {
            return true;
        }

        return false;
    }
    
    private Intent getSubredditIntent() {
        if (!isSubreddit()) return null;

        return getDefaultSubredditIntent(false);
    }

    private boolean isSubredditSortSegment(String segment) {
        for (String key : RedditApi.COMMENT_SORT_KEYS) {
            if (key.equalsIgnoreCase(segment)) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Builds a MainActivity intent with a LinksetKey under the "spongebob" extra. isMyMulti shifts
     * the segment indexes by one for "me/m/{name}[/{sort}]". For example, "/r/pics/top?t=week"
     * gives subreddit pics, sort top and period week, while "/r/pics?sort=new" takes its sort from
     * the query. A root path adds no extra.
     */
    private Intent getDefaultSubredditIntent(boolean isMyMulti) {
        LinksetKey linksetKey = null;

        if (uri.getPathSegments().size() == 1) {
            String segment = uri.getPathSegments().get(0);

            if (isSubredditSortSegment(segment)) {
                // this is /{comment-sort}
                linksetKey = new LinksetKey(new RedditId(null, false), segment, null, null);
            }
        }

        // A single segment reaches this point only as a sort key, which was already handled above.
        // The linksetKey null check keeps that result.
        if (uri.getPathSegments().size() > 0) {
            if (linksetKey == null) {
                List<String> segments = uri.getPathSegments();
                String subreddit = segments.get(isMyMulti ? 2 : 1);
                String sort = segments.size() == (isMyMulti ? 4 : 3) ? segments.get(isMyMulti ? 3 : 2) : uri.getQueryParameter("sort");
                String period = uri.getQueryParameter("t");
                linksetKey = new LinksetKey(new RedditId(subreddit, isMyMulti), sort, period, null);
            }
        }

        Intent intent = new Intent(context, MainActivity.class);

        if (linksetKey != null) {
            intent.putExtra("spongebob", linksetKey.toString());
        }

        return intent;
    }

    /**
     * Matches the user's own multis, for example "/me/m/funny". At least three segments are
     * required, because index 2 holds the multi name.
     */
    private boolean isMyMultiReddit() {
        final List<String> segments = uri.getPathSegments();
        return isReddit() && segments.size() > 2 && segments.get(0).equals("me");
    }

    private Intent getMyMultiRedditIntent() {

        if (!isMyMultiReddit()) {
            return null;
        }

        return getDefaultSubredditIntent(true);
    }

    /**
     * Requires "search" as the last segment and a "q" parameter. The subreddit is used only when
     * there are exactly three segments, so "/r/pics/search?q=cat" searches pics, while
     * "/search?q=cat" gives a null subreddit.
     */
    private Intent getSearchIntent() {
        if (!isReddit()) return null;

        List<String> segments = uri.getPathSegments();
        if (segments.size() == 0) return null;
        if (!segments.get(segments.size() - 1).equals("search")) return null;

        String query = uri.getQueryParameter("q");
        if (query == null) return null;

        String subreddit = segments.size() == 3 ? segments.get(1) : null;
        RedditId redditId = new RedditId(subreddit, false);

        String sort = uri.getQueryParameter("sort");
        String period = uri.getQueryParameter("t");
        LinksetKey linksetKey = new LinksetKey(redditId, sort, period, query);

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("spongebob", linksetKey.toString());
        log("getSearchIntent w/linksetkey = " + linksetKey.toString());
        return intent;
    }

    /**
     * True for a three-segment path ending in "saved". In getIntent this runs after getUserIntent,
     * so "/user/{name}/saved" has already been matched there.
     */
    public boolean isSaved() {
        List<String> segments = uri.getPathSegments();
        String saved = uri.getLastPathSegment();
        return isReddit() && segments.size() == 3 && saved != null && saved.equals("saved");
    }

    private Intent getSavedIntent() {
        if (!isSaved()) return null;

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("sort", "saved");
        return intent;
    }

    /**
     * isReddit accepts "redd.it" because ".redd.it" ends with ".redd.it". This check also requires
     * the host to be exactly "redd.it".
     */
    private boolean isRedditShortener() {
        String host = uri.getHost();
        return isReddit() && host != null && host.equals("redd.it");
    }

    private Intent getRedditShortenerIntent() {
        if (!isRedditShortener()) return null;

        List<String> segments = uri.getPathSegments();
        if (segments.size() == 0) return null;

        String linkId = segments.get(0);
        Intent intent = new Intent(context, DetailActivity.class);
        intent.putExtra("link_id", linkId);
        log("getRedditShortenerIntent w/linkId = " + linkId);
        return intent;
    }

    /**
     * Wiki pages such as "/r/pics/wiki/index" are opened in BrowserActivity with the current uri.
     */
    private boolean isSubredditWiki() {
        List<String> segments = uri.getPathSegments();
        return isReddit() && segments.size() >= 3 && segments.get(0).equals("r") &&
                segments.get(2).equals("wiki");
    }

    private Intent getSubredditWikiIntent() {
        if (!isSubredditWiki()) return null;

        Intent intent = new Intent(context, BrowserActivity.class);
        intent.setData(uri);
        log("getSubredditWikiIntent w/uri = " + uri.toString());
        return intent;
    }

    private Intent getBrowserIntent() {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.setData(uri);
        log("getBrowserIntent w/uri = " + uri);

        return intent;
    }

    /**
     * The last segment is taken as the post id, so "/tb/abc123" opens DetailActivity with link_id
     * abc123.
     */
    private Intent getToolbarIntent() {
        if (!isReddit()) return null;

        Intent intent = null;
        List<String> segments = uri.getPathSegments();
        // example - "http://reddit.com/tb/":ID and "http://www.reddit.com/tb/":ID
        if (segments.size() >= 2 && segments.get(0).equals("tb")) {
            String linkId = segments.get(segments.size()-1);

            intent = new Intent(context, DetailActivity.class);
            intent.putExtra("link_id", linkId);

            log("getToolbarIntent w/linkId = " + linkId);
        }

        return intent;
    }

    /**
     * The order is significant because the first non-null intent wins. For example, a user path is
     * matched before the saved, multi and comments checks. If nothing matches, a BrowserActivity
     * intent for the uri is returned.
     */
    public Intent getIntent() {
        log("getIntent");

        if (forceBrowser) {
            return getBrowserIntent();
        }

        Intent intent;
        intent = getUserIntent();
        if (intent != null) return intent;

        intent = getCommentsIntent();
        if (intent != null) return intent;

        intent = getMessageIntent();
        if (intent != null) return intent;

        intent = getSearchIntent();
        if (intent != null) return intent;

        intent = getMyMultiRedditIntent();
        if (intent != null) return intent;

        intent = getSubredditIntent();
        if (intent != null) return intent;

        intent = getRedditShortenerIntent();
        if (intent != null) return intent;

        intent = getSavedIntent();
        if (intent != null) return intent;

        intent = getToolbarIntent();
        if (intent != null) return intent;

        intent = getSubredditWikiIntent();
        if (intent != null) return intent;

        intent = redirectToPublicMulti();
        if (intent != null) {
            return intent;
        }

        return getBrowserIntent();
    }

    /**
     * "Invalid" here means the URL looks like a reddit video, but the Link itself is not flagged
     * as one.
     */
    public static boolean isInvalidRedditVideo(Link link) {
        return RedditVideo.isValid(link.url) && !link.isRedditVideo();
    }

    public static boolean isValidRedditVideo(Link link) {
        return RedditVideo.isValid(link.url) && link.isRedditVideo();
    }

    /**
     * A gallery URL whose Link has no gallery items counts as invalid, and one with items counts
     * as valid.
     */
    public static boolean isInvalidRedditGallery(Link link) {
        return RedditImage.Companion.isGallery(link.url) && !link.hasGalleryItems();
    }

    public static boolean isValidRedditGallery(Link link) {
        return RedditImage.Companion.isGallery(link.url) && link.hasGalleryItems();
    }

    /**
     * Returns null only for a null link. Reddit links go through the instance matching chain, and
     * the Link is attached when it is a gallery. Other URLs open in BrowserActivity when they are
     * reddit videos. They also open there when the internal-browser preference is on and the URL
     * is not YouTube or PDF. All remaining URLs get an external ACTION_VIEW intent.
     */
    public static Intent getBrowserIntent(Context context, Link link) {
        if (link == null) {
            return null;
        }

        String url = StringUtils.unescapeHtml3(link.url);

        if (context != null) {
            LinkProcessor linkProcessor = new LinkProcessor(context, url);
            // isReddit returns false for reddit video URLs, so those skip this branch and reach
            // forceOpenBr below.
            if (linkProcessor.isReddit()) {
                Intent intent = linkProcessor.getIntent();
                if (intent == null) {
                    return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }

                // pass the link along when it has gallery content
                if (link.isGallery) {
                    intent.putExtra("link", link);
                }

                return intent;
            }
        }

        boolean internal;
        if (forceOpenBr(url)) {
            internal = true;
        } else {
            internal = Preferences.getInternalBrowser() && !shouldOpenExternally(url);
        }

        Intent intent;
        if (context != null && internal) {
            Diagnostics.e("start BrowserActivity");
            intent = new Intent(context, BrowserActivity.class);
            intent.putExtra("link", link);
        } else {
            Diagnostics.e("start VIEW");
            try {
                // normalize the case of the scheme prefix
                if (url.toLowerCase().startsWith("http")) {
                    url = "http" + url.substring(4);
                }
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK is set so the intent can be started from a non-activity Context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.putExtra("com.android.browser.application_id", "com.android.browser");
            } catch(ActivityNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        }

        return intent;
    }

    public static boolean shouldOpenExternally(String url) {
        return isYoutube(url) || isPdfFile(url);
    }

    private static boolean forceOpenBr(String url) {
        return RedditVideo.isValid(url);
    }

    public static boolean isYoutube(String url) {
        return Utils.isUrlOnDomain(url, "youtube.com") || Utils.isUrlOnDomain(url, "youtu.be");
    }

    static boolean isPdfFile(String url) {
        Uri uri = Uri.parse(url);
        if (uri == null || uri.getLastPathSegment() == null) return false;

        String urlEnd = Uri.parse(url).getLastPathSegment();

        return urlEnd != null && urlEnd.endsWith(".pdf");
    }

    /**
     * True for reddit.com and redd.it hosts and their subdomains. i.redd.it and URLs that
     * RedditVideo accepts are excluded.
     */
    public static boolean isReddit(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) return false;

        // need to test domains with the '.' added to force TLD search
        String domain = "." + host.toLowerCase();

        // exclude image host and Reddit videos
        if (domain.endsWith(".reddit.com") || domain.endsWith(".redd.it")) {
            if (!RedditVideo.isValid(url)) { // let RedditVideo handle Reddit videos
                return !"i.redd.it".equals(host);
            }
        }

        return false;
    }

    public void log(String message) {
        Diagnostics.i(this, TAG, message);
    }

    public static String getRedditUrl(String url) {
        if (url == null || url.length() == 0) return null;
        if (url.startsWith("http")) return url;

        if (url.charAt(0) == '/') {
            url = url.substring(1);
        }

        return REDDIT_URL_HTTP + url;
    }

    /**
     * Opens DetailActivity for the crosspost and returns true only when a crosspost was available
     * and not null. Otherwise the caller gets false and must handle the link itself.
     */
    public static boolean handleCrosspost(Context context, Link link) {
        if (link != null && link.isCrosspostAvailable()) {
            Link crosspost = link.getCrosspost();
            if (crosspost != null) {
                Intent intent = new Intent(context, DetailActivity.class);
                intent.putExtra("link", crosspost);
                context.startActivity(intent);

                return true;
            }
        }

        return false;
    }

    public static boolean isCrosspostAvailable(Link link) {
        return link.getCrosspost() != null;
    }

    /**
     * Returns without loading when any argument is null. For Imgur links, the thumbnail from
     * ImgurHandler replaces link.thumbnail when it is non-empty. Glide loads the image into the
     * view without a fade animation.
     */
    public static void loadThumbnail(Context context, Link link, ImageView view) {
        if (context == null || link == null || view == null) return;

        String thumbnail = link.thumbnail;
        if (ImgurHandler.isImgur(link.url)) {
            final String imgurThumbnail = ImgurHandler.handleImgurUrl(link.url);
            if (!TextUtils.isEmpty(imgurThumbnail)) {
                thumbnail = imgurThumbnail;
            }
        }

        Glide.with(context)
                .load(thumbnail)
                .apply(new RequestOptions().dontAnimate())
                .into(view);
    }
}
