/*
 * Displays an Imgur gallery, album, subreddit or tag listing inside the given container, with a
 * horizontal thumbnail strip, a media area and a sliding description panel. execute parses the
 * link into a type and id and hands them to ImagesRetriever; that reports back through
 * onImageListReady or onImageListFailed. displayMedia is the common path for every item shown: it
 * updates the arrows and description, centres the strip, releases any previous player and shows
 * the progress page, and then loads a video or an image. Each loader flips the ViewFlipper to its
 * page once content arrives. Sizes that depend on layout are computed only after the container has
 * a width, and again on resume and on orientation change, so the host must forward the lifecycle
 * calls.
 */
package com.cysario.baconreader.imgur_gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.cysario.baconreader.Diagnostics;
import com.cysario.baconreader.GlideApp;
import com.cysario.baconreader.LinkDispatcher;
import com.cysario.baconreader.PostMediaHandler;
import com.cysario.baconreader.Preferences;
import com.cysario.baconreader.R;
import com.cysario.baconreader.gallery_viewer.GalleryAdapter;
import com.cysario.baconreader.gallery_viewer.GalleryItemClickListener;
import com.cysario.baconreader.gallery_viewer.GalleryItemDecoration;
import com.cysario.baconreader.gallery_viewer.YEllipzator;
import com.cysario.baconreader.imageutils.ImgurHandler;
import com.cysario.baconreader.imageutils.SaveImage;
import com.cysario.baconreader.media.VideoHandler;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.utils.ExtensionHelperKt;
import com.cysario.baconreader.utils.ThemeHelper;
import com.cysario.baconreader.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImgurGalleryViewer implements GalleryCallback, YEllipzator.OnMoreListener {

    private final static String SEGMENT_GALLERY = "gallery";
    private final static String SEGMENT_ALBUM = "a";
    private final static String SEGMENT_SUBREDDIT = "r";
    private final static String SEGMENT_TAGS = "t";

    /**
     * Child indexes of viewFlipper used with setDisplayedChild, so they must follow the child
     * order in the inflated layout.
     */
    private final static int PAGE_PROGRESS = 0;
    private final static int PAGE_IMAGE = 1;
    private final static int PAGE_VIDEO = 2;

    /**
     * Type codes passed to ImagesRetriever; execute uses -1 locally for a path that matches none
     * of them.
     */
    static final int TYPE_GALLERY = 0;
    static final int TYPE_ALBUM = 1;
    static final int TYPE_SUBREDDIT = 2;
    static final int TYPE_TAGS = 3;

    public View view;
    private final Activity activity;
    private LinearLayout container;
    private ViewFlipper viewFlipper;
    private PhotoView imageView;
    private RecyclerView recyclerView;
    private View backButton;
    private View forwardButton;
    private View descriptionContainer;
    private TextView descriptionView;
    /**
     * Collapsed line limit read from the layout in createView, so the limit can be restored after
     * "read more" raises it to Integer.MAX_VALUE.
     */
    private int maxLines;
    private View readMoreView;
    private View closeDescription;
    private PlayerView playerView;
    private RecyclerView.ItemDecoration itemDecoration;
    private LinearLayoutManager layoutManager;
    private GalleryAdapter adapter;
    private PostMediaHandler postMediaHandler;
    private VideoHandler videoHandler;
    private YEllipzator ellipzator;
    /**
     * Pixel offset from the strip's left edge that places a thumbnail in the middle; 0 means not
     * yet computed, and initCenterSnapping only computes it while it is 0.
     */
    private int recyclerCenter = 0;
    /**
     * Stays -1 until the first displayMedia call; refreshStillImage and scrollToCenter do nothing
     * while it is negative.
     */
    private int currentPosition = -1;
    /**
     * Starts at a value no Configuration orientation takes, so the first onConfigurationChanged
     * call always recomputes positions.
     */
    private int currentOrientation = -100;
    private SimpleExoPlayer player;

    /**
     * createView must run before the tags are set, because it assigns viewFlipper.
     */
    public ImgurGalleryViewer(Activity activity, final LinearLayout container, PostMediaHandler postMediaHandler) {
        this.itemDecoration = new GalleryItemDecoration();
        this.activity = activity;
        this.postMediaHandler = postMediaHandler;
        createView(container);
        container.setTag("container");
        viewFlipper.setTag("viewFlipper");
    }

    private void createView(final LinearLayout container) {
        this.container = container;
        // Inflated without a parent and not added to the container here; the caller reaches it
        // through the public view field.
        this.view = LayoutInflater.from(container.getContext()).inflate(R.layout.imgur_gallery_viewer, null);
        viewFlipper = view.findViewById(R.id.viewFlipper);
        imageView = view.findViewById(R.id.imageView);
        recyclerView = view.findViewById(R.id.recyclerView);
        descriptionContainer = view.findViewById(R.id.descriptionContainer);
        descriptionView = view.findViewById(R.id.descriptionView);
        closeDescription = view.findViewById(R.id.closeDescription);
        readMoreView = view.findViewById(R.id.readMoreView);
        backButton = view.findViewById(R.id.backButton);
        forwardButton = view.findViewById(R.id.forwardButton);
        backButton.setOnClickListener(navigationListener);
        forwardButton.setOnClickListener(navigationListener);
        maxLines = descriptionView.getMaxLines();
        playerView = view.findViewById(R.id.player_view);
        int backgroundColor = ThemeHelper.getData(R.attr.bgColor);
        playerView.setShutterBackgroundColor(backgroundColor);
        // Tapping the video surface pauses or resumes playback, since the player controls are
        // turned off in playVideo.
        playerView.getVideoSurfaceView().setOnClickListener(view -> {
            if (videoHandler != null) videoHandler.toggleVideoPlaying();
        });

        ellipzator = new YEllipzator(descriptionView, readMoreView, this);
        layoutManager = new LinearLayoutManager(container.getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.addOnItemTouchListener(
                new GalleryItemClickListener(recyclerView.getContext(), (view, position) -> {
                    adapter.updateCurrent(position);
                    displayMedia(position);
                })
        );

        adapter = new GalleryAdapter();
        recyclerView.setAdapter(adapter);
        // Deferred until the container has a width; no scroll is needed because nothing is
        // displayed yet.
        calculate(false);
    }

    public void onResume() {
        setImagePositions();
    }

    /**
     * Reloads the current still image so it picks up a new preview size after layout changes;
     * videos are left alone so playback is not restarted.
     */
    public void refreshStillImage() {
        if (currentPosition < 0)
            return;

        ImgurImage imgurImage = (ImgurImage) adapter.getItem(currentPosition);
        if (!imgurImage.isVideo())
            displayMedia(currentPosition);
    }

    private void showProgress() {
        viewFlipper.setDisplayedChild(PAGE_PROGRESS);
    }

    private void showImage() {
        viewFlipper.setDisplayedChild(PAGE_IMAGE);
    }

    private void showVideo() {
        viewFlipper.setDisplayedChild(PAGE_VIDEO);
    }

    /**
     * Lets the player listener tell whether the video page is already showing, so it flips pages
     * only once.
     */
    private boolean isVideo() {
        return viewFlipper.getDisplayedChild() == PAGE_VIDEO;
    }

    /**
     * Example: a container 1080 px wide, a thumbnail dimension of 100 px and dpToPx(2) = 4 give
     * imageWidth 108 and recyclerCenter 540 - 54 = 486. It returns early while the width is 0 or a
     * value is already stored.
     */
    private void initCenterSnapping(boolean scrollToCurrentPosition) {
        if (container.getWidth() == 0 || recyclerCenter > 0)
            return;
        int width = container.getWidth();
        int margin = 2;
        float imageWidth = recyclerView.getContext().getResources().getDimension(R.dimen.imgur_album_item_thumb) + (Utils.dpToPx(margin) * 2);
        recyclerCenter = (int) ((width / 2) - (imageWidth / 2));
        if (scrollToCurrentPosition)
            scrollToCenter();
    }

    private void displayMedia(int position) {
        // Nothing is loaded into a finishing activity.
        if (activity == null || activity.isFinishing())
            return;

        // Arrows are hidden at each end, so navigationListener never steps outside 0..itemCount-1;
        // with 5 items, position 4 hides the forward arrow.
        backButton.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        forwardButton.setVisibility(position == adapter.getItemCount()-1 ? View.GONE : View.VISIBLE);
        // Set before the description and scrolling, because scrollToCenter and onSpanTextReady
        // both read currentPosition.
        currentPosition = position;
        ImgurImage imgurImage = (ImgurImage) adapter.getItem(position);
        displayDescription(imgurImage);
        scrollToCenter();
        // Releases the previous item's player first, so an earlier video does not keep playing
        // under the new item.
        resetMeida();
        // The progress page stays up until the Glide listener or the player listener switches
        // pages.
        showProgress();

        if (imgurImage.isVideo()) {
            playVideo(imgurImage);
        } else {
            displayImage(imgurImage);
        }
    }

    private void resetMeida() {
        if (videoHandler != null) {
            videoHandler.releasePlayer();
        }

        imageView.setImageBitmap(null);
    }

    /**
     * Gives the image view an explicit size from the flipper, because a view that has not been
     * laid out yet reports width 0.
     */
    private void setPreviewSize() {
        imageView.getLayoutParams().width = viewFlipper.getWidth();
        imageView.getLayoutParams().height = viewFlipper.getHeight();
    }

    /**
     * Reuses one VideoHandler across items. If it yields no player, the progress page stays and no
     * long-press save is attached.
     */
    private void playVideo(ImgurImage imgurImage) {
        if (videoHandler == null) {
            videoHandler = new VideoHandler();
        }
        videoHandler.playVideo(activity, imgurImage.getLink());
        player = videoHandler.getPlayer();

        if (player != null) {
            playerView.setPlayer(player);
        } else {
            return;
        }

        playerView.setUseController(false);
        // Controls are off and the clip loops; play and pause come from tapping the surface
        // instead.
        videoHandler.enableRepeatMode(true);
        player.addListener(new Player.EventListener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Looping keeps firing this callback, so the page is switched only when the video
                // page is not already showing.
                if (isPlaying && !isVideo()) {
                    showVideo();
                }
            }
        });
        handleCurrentItemSaving(imgurImage.getLink(), playerView.getVideoSurfaceView());
    }

    /**
     * Loads the still image through Glide without the memory cache. Both callbacks return false,
     * so Glide still sets the drawable or error on imageView itself.
     */
    private void displayImage(ImgurImage imgurImage) {
        String link = imgurImage.link;
        if (imageView.getWidth() == 0)
            setPreviewSize();

        imageView.setImageBitmap(null);
        GlideApp.with(activity)
                .load(link)
                .skipMemoryCache(true)
                .listener(new RequestListener<Drawable>() {

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // On failure the image page is shown anyway, so the spinner does not stay
                        // up forever.
                        showImage();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Only GIFs get gifTapListener, so a single tap toggles their animation;
                        // other images go back to the view's default double-tap handling.
                        if (resource instanceof GifDrawable) {
                            imageView.setOnDoubleTapListener(gifTapListener);
                        } else {
                            imageView.setOnDoubleTapListener(null);
                        }
                        showImage();
                        return false;
                    }
                })
                .into(imageView);
        handleCurrentItemSaving(link, imageView);
    }

    private void handleCurrentItemSaving(String link, View view) {
        // A long press saves the given link to the device through SaveImage. Returning false
        // leaves the long click unconsumed.
        view.setOnLongClickListener(v -> {
            Link l = new Link();
            l.name = "baconreader";
            l.id = "baconreader";
            l.url = link;
            ExtensionHelperKt.log("targetSDK30", "ImgurGalleryViewer" + " trying to save-image-to-device from Gallery", true);

            new SaveImage(activity, l, link1 -> {
            }).saveOnDeviceOnly();
            return false;
        });
    }

    View.OnClickListener navigationListener = new View.OnClickListener() {
        // The back button steps one item back, and any other view with this listener steps one
        // forward.
        @Override
        public void onClick(View v) {
            int newPosition = currentPosition;
            if (v.getId() == R.id.backButton)
                newPosition--;
            else
                newPosition++;

            adapter.updateCurrent(newPosition);
            displayMedia(newPosition);
        }
    };

    /**
     * Joins title and description with a blank line only when both exist. getTitle and
     * getDescription return "" for null, so a missing part adds nothing. The title stays at the
     * start of the text, which onSpanTextReady relies on. Example: title "Cat" and description
     * "Sleeping" give "Cat\n\nSleeping".
     */
    private void displayDescription(ImgurImage imgurImage) {
        descriptionView.setOnClickListener(null);
        boolean show = imgurImage.hasTitle() || imgurImage.hasDescription();
        if (!show) {
            descriptionVisibility(false);
            return;
        }
        descriptionVisibility(true);
        StringBuilder builder = new StringBuilder();
        builder.append(imgurImage.getTitle());
        if (imgurImage.hasTitle() && imgurImage.hasDescription())
            builder.append("\n\n");

        builder.append(imgurImage.getDescription());
        String text = builder.toString();

        ellipzator.execute(text);

        // Restores the collapsed line limit, since an earlier item may have been expanded.
        descriptionView.setMaxLines(maxLines);
        descriptionView.requestLayout();

        closeDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                descriptionVisibility(false);
            }
        });

        readMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the whole text, then hides the "read more" link and restores the bottom
                // padding.
                descriptionView.setMaxLines(Integer.MAX_VALUE);
                handleReadMore(false);
            }
        });
    }

    /**
     * Bottom padding is 0 dp while the "read more" link is shown, so the link sits right under the
     * text, and 12 dp once it is hidden.
     */
    private void handleReadMore(boolean show) {
        readMoreView.setVisibility(show ? View.VISIBLE : View.GONE);
        int[] padding = new int[] {
                descriptionView.getPaddingLeft(),
                descriptionView.getPaddingTop(),
                descriptionView.getPaddingRight(),
                Utils.dpToPx((show ? 0 : 12))
        };
        descriptionView.setPadding(padding[0], padding[1], padding[2], padding[3]);
    }

    /**
     * Hides the panel by sliding the container down by descriptionView's height over 100 ms, and
     * shows it by sliding back to 0 over 300 ms. The container is made visible when the animation
     * starts and set to GONE at the end only when hiding.
     */
    private void descriptionVisibility(final boolean show) {
        float translationY = show ? 0 : descriptionView.getHeight();
        long duration = show ? 300L : 100L;
        ObjectAnimator animator = ObjectAnimator.ofFloat(descriptionContainer, "translationY", translationY);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (descriptionContainer.getVisibility() == View.GONE) {
                    descriptionContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                descriptionContainer.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
        animator.start();
    }

    /**
     * Scrolls so the current thumbnail starts recyclerCenter pixels from the left, which centres
     * it; before that value is computed the offset is 0 and the thumbnail sits at the left edge.
     */
    private void scrollToCenter() {
        if (currentPosition >= 0) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(currentPosition, recyclerCenter);
        }
    }

    /**
     * A single tap starts or stops a GIF that is showing. Double-tap events return true, so they
     * count as handled.
     */
    GestureDetector.OnDoubleTapListener gifTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (imageView.getDrawable() instanceof GifDrawable) {
                GifDrawable drawable = (GifDrawable) imageView.getDrawable();
                if (drawable.isRunning()) {
                    drawable.stop();
                } else {
                    drawable.start();
                }
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return true;
        }
    };

    /**
     * Picks the type from the first marker segment found, checked in the order gallery, album,
     * subreddit, tags, and takes the id from segment 1, or from the last segment for subreddits.
     * Example: path "/a/AbC12" gives album "AbC12", and "/r/pics/xyz" gives subreddit "pics" with
     * id "xyz". An id with any non-alphanumeric character, an unknown type, or a path too short
     * for get(1) ends the call without a callback, so the progress page stays up.
     */
    public void execute(String link) {
        showProgress();
        imageView.setVisibility(View.GONE);
        adapter.clear();
        Uri uri = Uri.parse(link);
        List<String> pathSegments = uri.getPathSegments();
        int type;
        if (pathSegments.contains(SEGMENT_GALLERY)) {
            type = TYPE_GALLERY;
        } else if (pathSegments.contains(SEGMENT_ALBUM)) {
            type = TYPE_ALBUM;
        } else if (pathSegments.contains(SEGMENT_SUBREDDIT)) {
            type = TYPE_SUBREDDIT;
        } else if (pathSegments.contains(SEGMENT_TAGS)){
            type = TYPE_TAGS;
        } else {
            type = -1;
        }

        String id;
        try {
            if (type == TYPE_SUBREDDIT) {
                id = uri.getLastPathSegment();
            } else {
                id = uri.getPathSegments().get(1);
            }
            Pattern pattern = Pattern.compile("[^A-Za-z0-9]");
            Matcher matcher = pattern.matcher(id);
            if (type == -1 || matcher.find()) {
               return;
            }

            String subReddit = null;
            if (type == TYPE_SUBREDDIT) {
                subReddit = pathSegments.get(1);
            }

            new ImagesRetriever(id, type, this).withSubreddit(subReddit).execute();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * An empty list leaves the progress page showing, because displayMedia is never called.
     */
    @Override
    public void onImageListReady(List<ImgurImage> imageList) {
        imageView.setVisibility(View.VISIBLE);
        adapter.updateImgurGallery(imageList);
        if (imageList.size() > 0) {
            displayMedia(0);
        }
    }

    @Override
    public void onImageListFailed() {
        if (postMediaHandler != null) {
            postMediaHandler.forceWebView(true);
        }
    }

    /**
     * True only when ImgurHandler accepts the URL and some path segment equals one of the four
     * markers. Example: path "/a/xyz" is handled, while "/xyz.jpg" is not.
     */
    public static boolean isHandled(String url) {
        Diagnostics.i("isHandled=" + url);
        if (!ImgurHandler.isImgur(url))
            return false;

        Uri uri = Uri.parse(url);

        List<String> segments = new ArrayList<>();
        segments.add(SEGMENT_ALBUM);
        segments.add(SEGMENT_GALLERY);
        segments.add(SEGMENT_SUBREDDIT);
        segments.add(SEGMENT_TAGS);
        Diagnostics.i("isHandled=" + url);
        for (String s : uri.getPathSegments()) {
            if (segments.contains(s))
                return true;
        }

        return false;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Only a real orientation change triggers recomputation; other configuration changes are
        // ignored.
        if (newConfig.orientation != currentOrientation) {
            currentOrientation = newConfig.orientation;
            setImagePositions();
        }
    }

    private void setImagePositions() {
        // Posted so it runs after pending work on the UI thread. Clearing recyclerCenter makes
        // initCenterSnapping compute it again from the new width and then scroll back to the
        // current item.
        container.post(new Runnable() {
            @Override
            public void run() {
                recyclerCenter = 0;
                calculate(true);
            }
        });
    }

    public void onPause() {
        if (videoHandler != null) {
            videoHandler.pauseVideo();
        }
    }

    public void onDestroy() {
        // Clears Glide's memory cache and releases any player, so the video and the images do not
        // outlive the screen.
        Glide.get(activity).clearMemory();
        if (videoHandler != null) videoHandler.releasePlayer();
    }

    public void setDescriptionTouchListener(View.OnTouchListener touchListener) {
        descriptionView.setOnTouchListener(touchListener);
    }

    /**
     * The listener removes itself only once the container has a non-zero width, so it runs once
     * per call. It then re-adds the item decoration so the thumbnail offsets are applied again,
     * centres the strip and re-sizes the still image.
     */
    private void calculate(final boolean scrollToCurrentPosition) {
        final View view = container;
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (container.getWidth() == 0)
                    return;
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                recyclerView.removeItemDecoration(itemDecoration);
                recyclerView.addItemDecoration(itemDecoration);
                initCenterSnapping(scrollToCurrentPosition);
                setPreviewSize();
                refreshStillImage();
            }
        });
    }

    @Override
    public void onUrlClick(String url) {
        url = Utils.urlDecode(url);
        if (Preferences.getInternalBrowser()) {
            url = LinkDispatcher.internalLink(url);
        }
        Utils.openLinkInBrowser(activity, url);

    }

    @Override
    public void onMoreDisplayed() { }

    @Override
    public void onSpanTextReady(Spannable html) {
        ImgurImage imgurImage = (ImgurImage) adapter.getItem(currentPosition);
        if (imgurImage.hasTitle()) {
            float sizeMultiplier = 1.1f;
            int length = imgurImage.title.length();
            html.setSpan(new RelativeSizeSpan(sizeMultiplier), 0, length, 0);
            html.setSpan(new StyleSpan(Typeface.BOLD), 0, length, 0);
        }
    }
}
