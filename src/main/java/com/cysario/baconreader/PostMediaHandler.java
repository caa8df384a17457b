/*
 * Shows the media of one post inside a ViewFlipper, choosing one of its pages for loading, image,
 * GIF, video, web page, block notice, error, or one of two galleries. start() passes the link URL
 * to ImageHelper.resolve, and its callbacks choose a gallery, the embedded browser, the block
 * page, a Glide image load, or a download through ImageLoader whose results arrive in
 * cacheListener and end in displayVideo, displayGif, displayImage or displayError. URLs the
 * resolver does not accept fall back to galleries, the block page or the web view according to
 * preferences and the showWebPages and blockContent flags. The fields link, resolvedUrl and
 * currentPage are shared by all these paths, and the finished flag makes late asynchronous
 * callbacks return early after onDestroy. The host drives playback through onResume, onPause,
 * onDestroy and setAllowAnimation.
 */
package com.cysario.baconreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.analytics.DefaultAnalyticsListener;
import com.google.android.exoplayer2.ui.PlayerView;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.gif.GifImageView;
import com.cysario.baconreader.imagecache.ImageCache;
import com.cysario.baconreader.imagecache.ImageLoader;
import com.cysario.baconreader.imageutils.ImageHelper;
import com.cysario.baconreader.imageutils.VimeoHandler;
import com.cysario.baconreader.imgur_gallery.ImgurGalleryViewer;
import com.cysario.baconreader.media.VideoHandler;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.reddit.RedditMediaHandler;
import com.cysario.baconreader.reddit_gallery.RedditGalleryViewer;
import com.cysario.baconreader.reddit_gallery.RedditImage;
import com.cysario.baconreader.utils.StringUtils;
import com.cysario.baconreader.utils.ThemeHelper;
import com.cysario.baconreader.utils.Utils;

/**
 * Each instance serves one Link and finds every view it uses by id under the parent passed to the
 * constructor, so that layout must contain all of them, with the flipper's children ordered as the
 * PAGE_ constants.
 */
public class PostMediaHandler {

    public static final String TAG = "PostMediaHandler";
    /**
     * When true, logDebug writes each message to the debug log, prefixed with this handler's
     * debugCode.
     */
    private static final boolean DEBUG = true;
    private static final boolean INFO = true;

    /**
     * In UI_FULLPAGE the constructor leaves view sizes as inflated; the two post-header modes give
     * the spinner, GIF, block and error views a fixed 16:9 height.
     */
    public static final int UI_FULLPAGE = 0;
    public static final int UI_PHONE_POSTHEADER = 1;
    public static final int UI_TABLET_POSTHEADER = 2;

    /**
     * These values are passed straight to ViewFlipper.setDisplayedChild, so reordering the
     * flipper's children in the layout without changing them shows the wrong page.
     */
    private static final int PAGE_LOADING = 0; // view positions in viewFlipper
    private static final int PAGE_IMAGE = 1;
    private static final int PAGE_GIF = 2;
    private static final int PAGE_VIDEO = 3;
    private static final int PAGE_WEBVIEW = 4;
    private static final int PAGE_BLOCK = 5;
    private static final int PAGE_ERROR = 6;
    private static final int PAGE_IMGUR_GALLERY = 7;
    private static final int PAGE_REDDIT_GALLERY = 8;

    private final Activity activity; // host activity
    private final PostMediaListener listener;
    private final int ui;
    private final int debugCode; // taken from nextDebugCode in the constructor
    /**
     * Each constructor call takes the current value and increments it, so handlers get 1, 2, 3 and
     * so on, and their log lines can be told apart.
     */
    private static int nextDebugCode = 1;

    // views
    private ViewFlipper viewFlipper;
    private FrameLayout spinner;
    private PhotoView photoView; // image page
    private GifImageView gifView; // gif page
    private PlayerView videoView; // video page
    private ProgressBar loadingProgress;
    private RelativeLayout browserContainer; // container for the webview
    private TextView errorText;

    // gallery_views
    private final LinearLayout imgurGalleryContainer;
    private final LinearLayout galleryContainer;
    private final FrameLayout muteContainer;
    private final ImageView btnMute;

    private final ImgurGalleryViewer imgurGalleryViewer;
    private RedditGalleryViewer galleryViewer;

    /**
     * Created lazily through listener.createBrowser; the default listener returns null, in which
     * case web content ends on the error page with "Content is not supported".
     */
    private BrowserBase browser; // used to display webpages, if necessary
    /**
     * Read from the bgColor theme attribute in full-page mode and post_header_bg otherwise,
     * defaulting to opaque black; used as the video shutter colour.
     */
    private int backgroundColor;
    private VideoHandler videoHandler;
    /**
     * True only while the player wants to play and has reached STATE_READY; updated by the
     * analytics listener added in onCreateVideo.
     */
    private boolean isExoPlaying;

    /**
     * When false, a URL the resolver rejects hides the whole flipper instead of opening the web
     * view.
     */
    private boolean showWebPages;
    private boolean showWebContentInsteadOfError;
    /**
     * When true, NSFW content, or content loaded while slideshow link loading is off, shows
     * PAGE_BLOCK until the user taps it.
     */
    private boolean blockContent;
    private boolean allowAnimation = true;
    /**
     * Passed to ImageLoader on every load and reload; nothing shown here changes it from 0.
     */
    private int pixelLimit = 0;
    /**
     * Set by onPause and cleared by onResume; displayGif uses it so a GIF that finishes loading
     * while paused does not start animating.
     */
    private boolean paused;
    /**
     * Once set by forceWebView, start() skips the gallery branches for unresolvable URLs on this
     * and every later call.
     */
    private boolean forceWebView = false;
    private boolean denyRedirects = false;

    /**
     * Reset to null at the start of every start() and set in onResolved; the GIF, video and reload
     * paths read it, so it must be set before they run.
     */
    private String resolvedUrl;
    private ImageHelper.ContentType contentType;
    /**
     * Set in onDestroy; every resolve and cache callback checks it first so that no view is
     * touched after destruction.
     */
    private boolean finished;
    /**
     * The page most recently passed to showPage; reload, play, onAnimationDisabled and
     * onConfigurationChanged act only on this page.
     */
    private int currentPage;

    private Link link;

    /**
     * Every hook has a no-op default, so hosts override only what they need; createBrowser must
     * return a browser for any web page to be shown.
     */
    public abstract static class PostMediaListener{

        @SuppressWarnings("unused")
        public BrowserBase createBrowser(RelativeLayout container, ProgressBar progressBar) {
            return null;
        }

        @SuppressWarnings("unused")
        public void onDisplayedContent(Link link, ImageHelper.ContentType contentType) {}

        @SuppressWarnings("unused")
        public void onResolvedContentType(boolean webPage) {}

        public void onPhotoViewTap() { }

        public void onGifViewTapOutside() { }

        public void onDisplayedError() { }

        public void onImgurGalleryCreated(ImgurGalleryViewer imgurGalleryViewer) { }

        public void onGalleryCreated(RedditGalleryViewer galleryViewer) { }
    }

    /**
     * Binds all pages, installs their click and touch handlers, and creates both gallery viewers,
     * calling the listener's gallery hooks before construction finishes; nothing is loaded until
     * start() is called.
     */
    public PostMediaHandler(Activity activity, Link link, int ui, View parent, PostMediaListener listener) {
        this.activity = activity;
        this.link = link;
        this.listener = listener;
        debugCode = nextDebugCode++;
        this.ui = ui;

        // content views
        viewFlipper = (ViewFlipper) parent.findViewById(R.id.viewFlipper);

        // view attributes
        int colorAttrId = (ui == UI_FULLPAGE) ? R.attr.bgColor : R.attr.post_header_bg;
        // The TypedArray must be recycled after the single colour is read; 0xff000000 is the value
        // used when the theme lacks the attribute.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{colorAttrId});
        backgroundColor = a.getColor(0, 0xff000000);
        a.recycle();

        // lay out some views
        int maxWidth = (ui == UI_PHONE_POSTHEADER) ? R.dimen.post_detail_photo_width : R.dimen.tablet_layout_photo_vertical_width;
        // maxWidth holds a dimension resource id, not a size; the height is a 16:9 ratio of the
        // resolved width, for example 320 px wide gives 320 / 16 * 9 = 180 px high.
        int width = (int) (activity.getResources().getDimension(maxWidth));
        int height = (int) ((width / 16.0) * 9.0);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);

        spinner = (FrameLayout) parent.findViewById(R.id.spinner);

        imgurGalleryContainer  = (LinearLayout) parent.findViewById(R.id.galleryContainer);
        galleryContainer  = (LinearLayout) parent.findViewById(R.id.redditGalleryContainer);
        muteContainer = parent.findViewById(R.id.volumeButton);
        // The mute button is taken as the first child of the volume container and is null when the
        // container is missing or empty, which muteIcon and onCreateVideo check for.
        btnMute = muteContainer != null && muteContainer.getChildCount() > 0 ? (ImageView)  muteContainer.getChildAt(0) : null;

        // Both gallery viewers are built eagerly and their views added to their containers, so the
        // gallery pages are ready whenever showPage switches to them.
        imgurGalleryViewer = new ImgurGalleryViewer(activity, imgurGalleryContainer, this);
        listener.onImgurGalleryCreated(imgurGalleryViewer);
        imgurGalleryContainer.addView(imgurGalleryViewer.view);

        galleryViewer = new RedditGalleryViewer(activity, galleryContainer, this);
        listener.onGalleryCreated(galleryViewer);
        galleryContainer.addView(galleryViewer.view);

        if (ui != UI_FULLPAGE) spinner.setLayoutParams(frameParams);

        // -- image view page
        photoView = (PhotoView) parent.findViewById(R.id.photoView);
        photoView.setOnViewTapListener((view, x, y) -> PostMediaHandler.this.listener.onPhotoViewTap());
        Utils.setSoftwareLayer(photoView);
        if (ui != UI_FULLPAGE) {
            // In header modes the image wraps its content with a maximum height equal to the box
            // width, and adjustViewBounds keeps its aspect ratio, so a tall image is never taller
            // than wide.
            photoView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            photoView.setMaxHeight(width);
            photoView.setAdjustViewBounds(true);
        }

        // -- gif view page
        gifView = (GifImageView) parent.findViewById(R.id.gifView);
        // A click pauses a playing GIF (state 1); in any other state playGif either resumes a
        // paused GIF or restarts resolution of the whole link.
        gifView.setOnClickListener(view -> {
            if (gifView.getState() == 1) { // playing
                gifView.pause();
            } else {
                playGif();
            }
        });
        // On ACTION_UP the touch is compared with the rectangle the bitmap fills after being
        // scaled to fit and centred, and only taps outside it are reported; returning false lets
        // the click listener still receive the tap.
        gifView.setOnTouchListener((view, motionEvent) -> {
            final int action = motionEvent.getAction();
            switch (action) {
                case MotionEvent.ACTION_UP:
                    Drawable drawable = gifView.getDrawable();
                    if (!(drawable instanceof BitmapDrawable)) return false;
                    Bitmap b =  ((BitmapDrawable) drawable).getBitmap();
                    int iw = b.getWidth();
                    int ih = b.getHeight();
                    int gifViewW = gifView.getWidth();
                    int gifViewH = gifView.getHeight();
                    // A zero size on either side would cause a division by zero below, so the tap
                    // is ignored then.
                    if (iw == 0 || ih == 0 || gifViewW == 0 || gifViewH == 0) return false;
                    int imageW;
                    int imageH;
                    // Example: a 400x200 bitmap in a 300x300 view is wider in ratio (2 > 1), so
                    // imageW = 300 and imageH = 200 * 300 / 400 = 150, giving x = 0 and y = 75;
                    // only taps with y between 75 and 225 count as inside.
                    if ((float) iw / ih > (float) gifViewW / gifViewH) {
                        imageH = ih * gifViewW / iw; // image width has hit container width
                        imageW = gifViewW;
                    } else {
                        imageW = iw * gifViewH / ih; // image height has hit container height
                        imageH = gifViewH;
                    }
                    int unusedHorizontalSpace = gifViewW - imageW;
                    int unusedVerticalSpace = gifViewH - imageH;
                    int x = unusedHorizontalSpace / 2; // how much space on each side
                    int y = unusedVerticalSpace / 2; // how much space on top then bottom

                    boolean inside =
                            (motionEvent.getX() > x) &&
                            (motionEvent.getX() < (x + imageW)) &&
                            (motionEvent.getY() > y) &&
                            (motionEvent.getY() < (y + imageH));
                    if (!inside) PostMediaHandler.this.listener.onGifViewTapOutside();
                    return false;
                default:
                    return false;
            }
        });
        gifView.debugCode = debugCode;

        // -- video view page
        videoView = (PlayerView) parent.findViewById(R.id.videoView);
        videoView.setShutterBackgroundColor(backgroundColor);
        videoHandler = new VideoHandler();

        // After toggling, the new play state is recorded so that play(), called on resume or when
        // animation is allowed again, keeps a video the user paused paused.
        videoView.getVideoSurfaceView().setOnClickListener(view -> {
            if (videoHandler != null){
                videoHandler.toggleVideoPlaying();
                if (videoHandler.getPlayer() != null) {
                    isVideoPausedExplicitly = !videoHandler.getPlayer().getPlayWhenReady();
                }
            }
        });

        if (ui != UI_FULLPAGE) {
            gifView.setLayoutParams(frameParams);
        }

        // -- loading page
        loadingProgress = (ProgressBar) parent.findViewById(R.id.loadingProgress);

        // -- web page
        browserContainer = (RelativeLayout) parent.findViewById(R.id.browserContainer);

        // -- blocked page
        View blockView = parent.findViewById(R.id.blockView);
        // For a crosspost on a self post, LinkProcessor.handleCrosspost may handle the tap itself
        // and nothing more happens here; otherwise the crosspost replaces the link, blocking is
        // turned off for good, and content is resolved again without the block.
        blockView.setOnClickListener(view -> {
            if (LinkProcessor.isCrosspostAvailable(link)) {
                if (link.domain != null && link.domain.startsWith("self.")) {
                    if (LinkProcessor.handleCrosspost(activity, link)) {
                        return;
                    }
                }
                if (link.isCrosspostAvailable()) {
                    PostMediaHandler.this.link = link.getCrosspost();
                }
            }
            setBlockContent(false);
            start();
        });
        if (ui != UI_FULLPAGE) blockView.setLayoutParams(frameParams);

        TextView blockUrl = (TextView) parent.findViewById(R.id.blockText);
        blockUrl.setText(Utils.htmlDecode(link.url));

        TextView blockNsfw = (TextView) parent.findViewById(R.id.blockNsfwIcon);
        blockNsfw.setVisibility(isOver18() ? View.VISIBLE : View.GONE);

        // -- error view
        View errorView = parent.findViewById(R.id.errorView);
        // Tapping the error page retries the whole resolution from the start.
        errorView.setOnClickListener(view -> start());
        if (ui != UI_FULLPAGE) errorView.setLayoutParams(frameParams);

        errorText = (TextView) parent.findViewById(R.id.errorText);

        logDebug("created");
    }

    public void setShowWebPages(boolean showWebPages) {
        this.showWebPages = showWebPages;
    }

    public void setShowWebContentInsteadOfError(boolean showWebContentInsteadOfError){
        this.showWebContentInsteadOfError = showWebContentInsteadOfError;
    }

    private boolean isShowWebContentInsteadOfError(){
        // The web fallback is used only when the option is on and URLUtil accepts link.url as a
        // valid URL; otherwise errors show the error page.
        return showWebContentInsteadOfError && URLUtil.isValidUrl(link.url);
    }

    public void setBlockContent(boolean blockContent) {
        this.blockContent = blockContent;
    }

    public void setAllowAnimation(boolean enabled) {
        // Returns early when the value does not change, so the allowed and disabled hooks run only
        // on a real transition.
        if (allowAnimation == enabled) return;
        allowAnimation = enabled;
        if (enabled) {
            onAnimationAllowed();
        } else {
            onAnimationDisabled();
        }
    }

    public void forceWebView(boolean denyRedirects) {
        // Sets denyRedirects for the next displayWebView call, which resets it after use, then
        // restarts resolution.
        forceWebView = true;
        this.denyRedirects = denyRedirects;
        start();
    }

    private void onDisplayedContent(ImageHelper.ContentType contentType) {
        // The stored type also decides in showPage whether a hidden flipper may be shown again.
        this.contentType = contentType;
        logDebug("onDisplayContent " + contentType.name());
        listener.onDisplayedContent(link, contentType);
    }
    // ----- various methods ----- 

    private void startWithOriginalMedia(Link redditLink) {
        // Copies the video media, or the gallery data and metadata, from the freshly fetched link
        // onto the current link so that start() can take its normal path instead of fetching
        // again.
        loadingProgress.setVisibility(View.GONE);
        if (LinkProcessor.isValidRedditVideo(redditLink)) {
            link.media = redditLink.media;
        } else if (LinkProcessor.isValidRedditGallery(redditLink)) {
            link.redditGalleryData = redditLink.redditGalleryData;
            link.redditMediaMetadata = redditLink.redditMediaMetadata;
        }
        start();
    }

    // main entry point
    public void start() {
        logDebug("resolving link " + link.url);
        resolvedUrl = null;
        loadingProgress.setVisibility(View.GONE);
        String resolvableUrl = link.url;
        if (LinkProcessor.isInvalidRedditVideo(link) || LinkProcessor.isInvalidRedditGallery(link)) {
            loadingProgress.setVisibility(View.VISIBLE);
            handleLinkWithoutMedia(link);
            return;
        }

        if (link.isRedditVideo()) {
            // A Reddit video is resolved by its video URL rather than the post URL.
            resolvableUrl = link.media().redditVideo.getUrl();
        }

        showPage(PAGE_LOADING);
        // resolve returns false when ImageHelper cannot handle the URL; the listener may be called
        // later, and every callback returns early once the handler is finished or the activity is
        // finishing.
        boolean resolvable = ImageHelper.resolve(activity, resolvableUrl, new ImageHelper.ImageHelperListener() {
            @Override
            public void onQueued() {
                if (finished || activity.isFinishing()) return;
                showPage(PAGE_LOADING);
            }

            @Override
            public void onResolved(ImageHelper.ResolvedUrl resolvedUrl) {
                if (finished || activity.isFinishing()) return;
                listener.onResolvedContentType(false);
                PostMediaHandler.this.resolvedUrl = resolvedUrl.url;
                logDebug("resolving, resolvedUrl: " + PostMediaHandler.this.resolvedUrl);
                // Imgur galleries are shown here without any blockContent check.
                if (ImageHelper.ContentType.IMGUR_GALLERY.equals(resolvedUrl.type)) {
                    showImgurAlbums(PostMediaHandler.this.resolvedUrl);
                    return;
                }
                else if (ImageHelper.ContentType.REDDIT_GALLERY.equals(resolvedUrl.type)) {
                    // A Reddit gallery is blocked only while blockContent is set and either
                    // slideshow link loading is off, or the link is NSFW with NSFW images off; for
                    // example a non-NSFW gallery with slideshow loading on is shown.
                    if (blockContent && !(Preferences.getLoadLinksSlideShow() && (!isOver18() || Preferences.getShowNSFWImages()))) {
                        displayBlock();
                    } else {
                        showRedditGallery(link);
                    }
                    return;
                }
                // Web pages are checked before the NSFW rule, so blockContent never blocks a
                // resolved web page.
                if (ImageHelper.ContentType.WEB_PAGE.equals(resolvedUrl.type)) {
                    if (browser == null)
                        browser = listener.createBrowser(browserContainer, loadingProgress);
                    if (browser == null) {
                        onCancel("Content is not supported");
                        return;
                    }
                    browser.setCustomUserAgent(true);
                    browser.startLoading(resolvedUrl.url);
                    showPage(PAGE_WEBVIEW);
                }
                else if ( isOver18() && blockContent && !Preferences.getShowNSFWImages() ) {
                    logDebug("link is NSFW");
                    displayBlock();
                }

                else if (ImageHelper.ContentType.IMAGE.equals(resolvedUrl.type)) {
                    loadImageContent(PostMediaHandler.this.resolvedUrl);
                }

                else {
                    String lastPathSegment;
                    try {// to resolve it as a video
                        // The extension is the text after the first dot of the last path segment,
                        // so "clip.mp4" yields "mp4" and is handed to cacheListener directly as
                        // "video/mp4" with no download; a missing dot, an empty extension or "mpd"
                        // falls to the catch block.
                        if (ImageHelper.ContentType.VIDEO.equals(resolvedUrl.type)) {
                            Uri parsed = Uri.parse(resolvedUrl.url);
                            lastPathSegment = parsed.getLastPathSegment();
                            if (lastPathSegment.contains(".")) {
                                int extPos = lastPathSegment.indexOf(".") + 1;
                                String extension = lastPathSegment.substring(extPos);
                                if (extension.isEmpty() || "mpd".equals(extension)) {
                                    throw new Exception("It's not a video");
                                }
                                cacheListener.onResolved(PostMediaHandler.this.resolvedUrl, "video/" + extension, null);
                            } else {
                                throw new Exception("It's not a video");
                            }
                        } else {
                            throw new Exception("It's not a video");
                        }
                    } catch (Exception e) {
                        if (resolvedUrl.url.contains(Constants.REDDIT_PREVIEW)) {
                            String previewImgIntoReddit = handlePreviewReddit(resolvedUrl.url);
                            loadImageContent(previewImgIntoReddit);
                            return;
                        }
                        loadToCache(resolvedUrl.url);
                    }
                }
            }

            @Override
            public void onCancel(String reason) {
                if (finished || activity.isFinishing()) return;
                listener.onResolvedContentType(false);
                displayError(reason);
            }
        });

        // Galleries are checked before the showWebPages test, so they are still shown when web
        // pages are off, unless forceWebView is set.
        if (!resolvable) {
            logDebug("not resolvable, fallback to WEB PAGE w/showWebPages="+showWebPages);
            onDisplayedContent(ImageHelper.ContentType.NONE);
            if (ImgurGalleryViewer.isHandled(resolvableUrl) && !forceWebView){
                if (blockContent && !Preferences.getLoadLinksSlideShow()) {
                    displayBlock();
                } else {
                    showImgurAlbums(resolvableUrl);
                }
                return;
            }
            else if (RedditImage.Companion.isGallery(resolvableUrl) && !forceWebView) {
                if (blockContent && !Preferences.getLoadLinksSlideShow()) {
                    displayBlock();
                } else {
                    showRedditGallery(link);
                }
                return;
            }
            else if (link.isRedditVideo() && !Preferences.getLoadLinksSlideShow()) {
                displayBlock();
            }

            // The listener is told this is a web page before showWebPages is checked, so it is
            // told even when the flipper is then hidden.
            listener.onResolvedContentType(true);
            if (!showWebPages) {
                hide();
                return;
            }
            LinkProcessor lp = new LinkProcessor(activity, link.url);
            // Non-Reddit links are blocked when blockContent is set and the link is NSFW with NSFW
            // images off, or slideshow loading is off; Reddit links skip this rule.
            if (blockContent && (  (isOver18() && !Preferences.getShowNSFWImages()) ||
                                    !Preferences.getLoadLinksSlideShow()) && !lp.isReddit()) {
                logDebug("link is blocked");
                displayBlock();
            }
            else if (lp.isReddit()) {
                // With slideshow loading off, a Reddit link shows the block page and, only when
                // blocking is off, the web view replaces it straight away.
                if (Preferences.getLoadLinksSlideShow()) {
                    displayWebView();
                } else {
                    displayBlock();
                    if (!blockContent) {
                        if (showWebPages) displayWebView();
                        showWebPages = true;
                    }
                }
            }
            else {
                // A PDF is opened in an external app when LinkProcessor provides an intent, with
                // the block page left behind it.
                if (LinkProcessor.isPdfFile(link.url)) {
                    Intent browserIntent = LinkProcessor.getBrowserIntent(activity, link);
                    if (browserIntent != null) {
                        displayBlock();
                        activity.startActivity(browserIntent);
                        return;
                    }
                }
                // A crosspost of a non-self post is followed and loaded in the web view when
                // slideshow loading is on; every other crosspost shows the block page.
                if (LinkProcessor.isCrosspostAvailable(link)) {
                    if (link.domain != null && !link.domain.startsWith("self.") && Preferences.getLoadLinksSlideShow()){
                        link = link.getCrosspost();
                        displayWebView();
                    } else {
                        displayBlock();
                    }
                }
                else
                    displayWebView();
            }
        }
    }

    /**
     * For an invalid Reddit gallery that LinkProcessor has a browser intent for, loads the
     * original URL in the embedded browser and returns true; returns false when either test fails
     * or no browser could be created.
     */
    private boolean handleLinkWithoutId() {
        if (LinkProcessor.isInvalidRedditGallery(link)
                && LinkProcessor.getBrowserIntent(activity, link) != null) {

            if (browser == null)
                browser = listener.createBrowser(browserContainer, loadingProgress);

            if (browser != null) {
                browser.setCustomUserAgent(true);
                browser.startLoading(link.url);
                showPage(PAGE_WEBVIEW);
                return true;
            }
        }

        return false;
    }

    /**
     * Cuts everything after the last path segment, such as a query string, so
     * ".../abc.jpg?width=640" becomes ".../abc.jpg", then swaps the preview constant for the image
     * constant; the cut is applied to the resolvedUrl field, which onResolved sets to this same
     * URL first.
     */
    private String handlePreviewReddit(String urlPreviewReddit) {
        Uri parsed = Uri.parse(urlPreviewReddit);
        String id = parsed.getLastPathSegment();
        String newImgurLink = urlPreviewReddit;
        if (!urlPreviewReddit.endsWith(id)) {
            newImgurLink = resolvedUrl.split(id)[0]  + id ;
        }
        if (newImgurLink.contains(Constants.REDDIT_PREVIEW)) {
            newImgurLink = newImgurLink.replace(Constants.REDDIT_PREVIEW, Constants.REDDIT_IMAGE);
        }
        return newImgurLink;
    }

    /**
     * Rewrites the video or gallery domain constant in the URL so RedditMediaHandler can fetch the
     * full link; a null result does nothing, leaving the loading indicator visible as start() set
     * it.
     */
    private void handleLinkWithoutMedia(Link link) {
        if (link == null || link.url == null) {
            return;
        }
        String url = link.url;
        if (url.contains(Constants.REDDIT_VIDEO)) {
            url = link.url.replace(Constants.REDDIT_VIDEO, Constants.REDDIT_VIDEO_DOMAIN);
        } else if (url.contains(Constants.REDDIT_GALLERY_DOMAIN)) {
            url = link.url.replace(Constants.REDDIT_GALLERY_DOMAIN, Constants.REDDIT_DOMAIN);
        }
        RedditMediaHandler.getLink(activity, url, new Tasks.OnCompleteListener<Link>(){
            @Override
            public void onComplete(Link redditLink) {
                if (redditLink != null) {
                    startWithOriginalMedia(redditLink);
                }
            }

            @Override
            public void onCancel(String message) {
                // A failed fetch is logged, the progress bar is hidden and the error page is shown.
                if (DEBUG) Log.d(TAG, "ERROR while fetching media" + message);
                loadingProgress.setVisibility(View.GONE);
                displayError(message);
            }

        });

    }


    /**
     * The gallery page is shown before loading so the viewer is visible while it works; a null URL
     * leaves the page empty.
     */
    private void showImgurAlbums(String link) {
        showPage(PAGE_IMGUR_GALLERY);
        if (imgurGalleryViewer != null && link != null) {
            imgurGalleryViewer.execute(link);
        }
    }

    /**
     * Any crosspost replaces the link only for this call, not in the handler's link field.
     */
    private void showRedditGallery(Link link) {
        showPage(PAGE_REDDIT_GALLERY);
        if (link.isCrosspostAvailable() && link.getCrosspost() != null) {
            link = link.getCrosspost();
        }
        if (galleryViewer != null && link != null) {
            galleryViewer.execute(link);
        }
    }

    private void loadToCache(String url) {
        logDebug("cache lookup " + url);
        // Progress, the result and any error are delivered to cacheListener, which picks the page
        // by content type.
        ImageLoader.resolveImage(url, pixelLimit, cacheListener);
    }

    /**
     * Glide loads asynchronously, so the progress bar is shown and hidden at once and the image
     * page appears before the picture arrives; onDisplayedContent is not called on this path.
     */
    private void loadImageContent(String finalUrl) {
        showPage(PAGE_LOADING);
        loadingProgress.setVisibility(View.VISIBLE);
        Glide.with(activity).load(finalUrl).into(photoView);
        showPage(PAGE_IMAGE);
        loadingProgress.setVisibility(View.GONE);
    }

    /**
     * Reloads by the current page; the loading, block and gallery pages are left as they are.
     */
    public void reload() {
        logDebug("reload");
        switch (currentPage) {
            case PAGE_ERROR:
                start();
                break;
            case PAGE_IMAGE:
                reloadImageGif();
                break;
            case PAGE_GIF:
                gifView.stop();
                reloadImageGif();
                break;
            case PAGE_VIDEO:
                // Releases the player but leaves the surface visible, then resolves again from the
                // start.
                destroyVideo(false);
                start();
                break;
            case PAGE_WEBVIEW:
                // The container is hidden here and the browser is only asked to refresh; nothing
                // in this method shows it again.
                browserContainer.setVisibility(View.GONE);
                if (browser != null) {
                    browser.refresh();
                }
                break;
        }
    }

    private void reloadImageGif() {
        // Needs a resolved URL; start is passed as the callback, so the content is resolved again
        // after the cached image is reloaded.
        if (resolvedUrl != null)
            ImageLoader.reloadImage(activity, resolvedUrl, pixelLimit, this::start);
    }

    // ----- page management ----- 

    private void showPage(int page) {
        // A hidden flipper is made visible again only in full-page mode, before any content type
        // is known, or for image, GIF and video content, so in header modes a hidden header stays
        // hidden for web pages.
        boolean show =
                (ui == UI_FULLPAGE) ||
                    contentType == null ||
                    ImageHelper.ContentType.IMAGE.equals(contentType) ||
                    ImageHelper.ContentType.GIF.equals(contentType) ||
                    ImageHelper.ContentType.VIDEO.equals(contentType);
        if (viewFlipper.getVisibility() == View.GONE && show) viewFlipper.setVisibility(View.VISIBLE);
        viewFlipper.setDisplayedChild(page);
        currentPage = page;
    }

    public void hide() {
        // Posting makes the change run on the flipper's queue, after view work already waiting
        // there.
        viewFlipper.post(() -> {
            viewFlipper.setVisibility(View.GONE);
            logDebug("hide flipper.gone=" + (viewFlipper.getVisibility() == View.GONE));
        });
    }

    public void play() {
        // A video the user paused stays paused; otherwise it resumes.
        if (currentPage == PAGE_GIF)
            playGif();
        else if (currentPage == PAGE_VIDEO && videoHandler != null){
            if (isVideoPausedExplicitly) {
                videoHandler.pauseVideo();
            } else {
                videoHandler.resumeVideo();
            }
        }
    }

    private void onAnimationAllowed() {
        logDebug("onAnimationAllowed");
        play();
    }

    private void onAnimationDisabled() {
        logDebug("onAnimationDisabled");
        // Pauses only what the current page plays; the Imgur gallery is paused on every call.
        if (currentPage == PAGE_GIF && gifView != null)
            gifView.pause();
        else if (currentPage == PAGE_VIDEO && videoHandler != null)
            videoHandler.pauseVideo();
        else if (currentPage == PAGE_WEBVIEW && browser != null)
            browser.onPause();

        if (imgurGalleryViewer != null) imgurGalleryViewer.onPause();
    }

    public void onResume() {
        logDebug("onResume");
        // Showing the current child again may make a hidden flipper visible when showPage allows
        // it.
        showPage(viewFlipper.getDisplayedChild());
        logDebug("onResume allowAnimation=" + allowAnimation);
        paused = false;
        if (allowAnimation) {
            play();
        }
        if (browser != null) browser.onResume();
        if (imgurGalleryViewer != null) imgurGalleryViewer.onResume();
    }

    public void onPause() {
        logDebug("onPause");
        paused = true;
        // GIF playback is stopped here rather than paused, so resuming goes through play() and
        // playGif.
        gifView.stop();
        if (browser != null) browser.onPause();
        if (videoHandler != null) {
            videoHandler.pauseVideo();
        }
        if (imgurGalleryViewer != null) imgurGalleryViewer.onPause();
    }

    public void onDestroy() {
        logDebug("onDestroy");
        // The cache listener is removed first and finished is set before the player is released,
        // so callbacks arriving later return early.
        ImageLoader.stop(cacheListener);
        gifView.stop();
        if (browser != null) browser.onDestroy();
        if (imgurGalleryViewer != null) imgurGalleryViewer.onDestroy();
        this.finished = true;
        viewFlipper.clearAnimation();
        destroyVideo(true);
    }

    private boolean isOver18(){
        // link.over_18 is a Boolean that may be null; null counts as not NSFW.
        return link != null  && link.over_18 != null && link.over_18;
    }

    private void logDebug(String message) {
        if (DEBUG) Log.d(TAG, debugCode +  "). " + message);
    }

    // ----- display-specific methods -----

    private ImageLoader.OnResolvedListener cacheListener = new ImageLoader.OnResolvedListener() {

        boolean loadDelay;

        @Override
        public void onQueued(String url) {
            loadDelay = true; // delay so we don't flash the spinner
            // The loading page appears only if nothing has arrived after 200 ms.
            new Handler().postDelayed(() -> {
                if (loadDelay)
                    showPage(PAGE_LOADING);
            }, 200);
        }

        @Override
        public boolean onReceivedData(int current, int maximum) {
            // Returns false once the handler is finished or the activity is finishing, and true
            // otherwise.
            if (finished || activity.isFinishing()) return false;
            // The progress bar appears only after 200 * 1024 = 204800 bytes; progress is a
            // percentage, for example 512000 of 1024000 gives 50.
            if (current >= 200 * 1024) {
                loadingProgress.setVisibility(View.VISIBLE);

                if (loadDelay) {
                    loadDelay = false;
                    showPage(PAGE_LOADING);
                }
            }
            if (maximum > 0) {
                loadingProgress.setProgress((int) (((double) current / (double) maximum) * 100));
            }
            return true;
        }

        @Override
        public void onResolved(String url, String contentType, Bitmap bitmap) {
            loadDelay = false;
            if (finished || activity.isFinishing()) return;
            loadingProgress.setVisibility(View.GONE);

            String msg = null;
            final boolean isVideo = ImageCache.contentTypeIsVideo(contentType);
            final boolean isGif = ImageCache.contentTypeIsGif(contentType);

            if (isVideo) {
                msg = "#" + debugCode + " loaded as VIDEO, " + contentType;
                // The video plays from the resolvedUrl field, not from the url argument.
                displayVideo(activity, resolvedUrl);
            } else if (isGif) {
                msg = "#" + debugCode + " loaded as GIF, " + contentType;
                displayGif();
            } else if (bitmap != null) {
                msg = "#" + debugCode + " loaded as IMAGE, " + contentType;
                displayImage(bitmap);
            } else if (ImageCache.contentTypeIsDash(contentType) || ImageCache.contentTypeIsOctet(contentType)){
                msg = "#" + debugCode + " loaded as DASH, " + contentType;
                String source = link.media().redditVideo.getUrl();
                displayVideo(activity, source);
            } else {
                displayError("unknown media type (" + contentType + ")");
                msg = "unknown media type";
            }

            logDebug(msg);
        }

        @Override
        public void onError(String error) {
            loadDelay = false;
            if (finished || activity.isFinishing()) return;
            // When the web fallback is enabled and the link URL is valid, a failed download opens
            // the link in the web view instead of showing the error.
            if (isShowWebContentInsteadOfError()){
               displayWebView();
            } else {
               displayError(error);
            }
        }
    };

    // image content
    private void displayImage(Bitmap bitmap) {
        showPage(PAGE_IMAGE);
        photoView.setImageBitmap(bitmap);
        onDisplayedContent(ImageHelper.ContentType.IMAGE);
    }

    // gif content
    private void displayGif() {
        showPage(PAGE_GIF);
        gifView.setUrl(resolvedUrl);
        // Passes true when animation is not allowed or the handler is paused.
        gifView.play(!allowAnimation || paused);
        onDisplayedContent(ImageHelper.ContentType.GIF);
    }
    private void playGif(){
        // State 2 is paused, which resumes in place; any other state runs the whole start()
        // resolution again.
        if (gifView.getState() == 2 ){ // paused
            gifView.play();
        } else {
            start();
        }
    }

    // video content (exoplayer)
    private boolean isVideoPausedExplicitly;

    private void displayVideo(Context context, String resolvedUrl) {
        showPage(PAGE_VIDEO);
        if (videoHandler != null) {
            // onCreateVideo gets the player that playVideo just set up and returns at once if
            // there is none.
            videoHandler.playVideo(context, resolvedUrl);
            onCreateVideo(videoHandler.getPlayer());
        }
    }

    /**
     * Wires the player to the view, the play/pause, restart and mute buttons and an analytics
     * listener; the mute control stays hidden until an audio session id above zero is reported.
     */
    private void onCreateVideo(SimpleExoPlayer player) {
        if (player == null) {
            return;
        }

        ImageView btnPlayPause = videoView.findViewById(R.id.btnPlayPause);

        if (muteContainer != null) {
            muteContainer.setVisibility(View.GONE);
        }

        player.addAnalyticsListener(new DefaultAnalyticsListener(){
            @Override
            public void onPlayerStateChanged(AnalyticsListener.EventTime eventTime, boolean playWhenReady, int playbackState) {
                // Each time playback becomes ready the saved mute preference is applied again, so
                // the volume follows a change made while another video played.
                isExoPlaying = playWhenReady && playbackState == Player.STATE_READY;
                int defaultIcon = isExoPlaying ? R.attr.ic_exo_pause : R.attr.ic_exo_play;
                if (btnPlayPause != null) {
                    btnPlayPause.setImageResource(ThemeHelper.getResourceId(defaultIcon));
                }

                if (isExoPlaying) {
                    videoHandler.setVolume(Preferences.muteSound() ? 0.0f : 1.0f);
                    muteIcon(Preferences.muteSound());
                }
            }

            @Override
            public void onAudioSessionId(AnalyticsListener.EventTime eventTime, int audioSessionId) {
                if (audioSessionId > 0 && muteContainer != null){
                    muteContainer.setVisibility(View.VISIBLE);
                }
            }
        });
        // Looping is enabled only while animation is allowed.
        videoHandler.enableRepeatMode(allowAnimation);
        videoView.setPlayer(player);
        videoView.setKeepScreenOn(true);

        if (btnMute != null) {
            muteIcon(Preferences.muteSound());
            // Each tap flips the saved preference, updates the icon and sets the volume to 0 or 1.
            btnMute.setOnClickListener(view -> {
                boolean muted = !Preferences.muteSound();
                float volume = muted ? 0.0f : 1.0f;
                muteIcon(muted);
                videoHandler.setVolume(volume);
                Preferences.muteSound(muted);
            });
        }

        View restartButton = videoView.findViewById(R.id.restartButton);
        if (restartButton != null) {
            restartButton.setOnClickListener(view -> videoHandler.restartVideo());
        }

        if (btnPlayPause != null) {
            btnPlayPause.setOnClickListener(view -> videoHandler.toggleVideoPlaying());
        }

        onDisplayedContent(ImageHelper.ContentType.VIDEO);
    }

    private void destroyVideo(boolean hideSurface){
        if (hideSurface) {
            // The surface is hidden only on destroy; reload keeps it so the next video can reuse
            // it.
            videoView.getVideoSurfaceView().setVisibility(View.GONE);
        }
        if (videoHandler != null) videoHandler.releasePlayer();
    }

    private void muteIcon(boolean muted){
        if (btnMute != null) {
            btnMute.setImageResource(
                    muted ? ThemeHelper.getResourceId(R.attr.ic_exo_sound_off) :
                    ThemeHelper.getResourceId(R.attr.ic_exo_sound_on)
            );
        }
    }

    // web content
    private void displayWebView() {
        // Shows the page and progress bar first; if no browser can be created the error page
        // replaces them.
        showPage(PAGE_WEBVIEW);
        loadingProgress.setVisibility(View.VISIBLE);
        if (browser == null)
            browser = listener.createBrowser(browserContainer, loadingProgress);
        if (browser == null) {
            loadingProgress.setVisibility(View.GONE);
            displayError("Content is not supported");
            return;
        }
        // denyRedirects applies only to this load and is cleared after startLoading.
        if (denyRedirects) browser.denyRedirects(true);
        String urlLink = StringUtils.unescapeHtml3(link.url);
        // VimeoHandler may return a player URL for the link, which is loaded instead of the
        // unescaped link URL.
        String url = VimeoHandler.getPlayerUrl(urlLink);
        browser.startLoading((url != null) ? url : urlLink);
        denyRedirects = false;
        onDisplayedContent(ImageHelper.ContentType.WEB_PAGE);
    }

    // blocked content
    private void displayBlock() {
        showPage(PAGE_BLOCK);
    }

    // error view
    private void displayError(String msg) {
        // The message is set before the page switch, and the listener is told each time an error
        // is shown.
        errorText.setText(msg);
        showPage(PAGE_ERROR);
        listener.onDisplayedError();
    }

    // orientation Change
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the gallery on screen receives the new configuration.
        if (currentPage == PAGE_IMGUR_GALLERY && imgurGalleryViewer != null)
            imgurGalleryViewer.onConfigurationChanged(newConfig);
        if (currentPage == PAGE_REDDIT_GALLERY && galleryViewer != null)
            galleryViewer.onConfigurationChanged(newConfig);
    }

}
