/*
 * Shows a Reddit post's gallery: getGalleryImages turns the link's gallery items and media
 * metadata into RedditImage entries, execute hands them to the thumbnail strip's adapter, and
 * displayImage loads the chosen entry with Glide into a zoomable view. The current index lives in
 * currentPosition and is shared by the arrow buttons, thumbnail taps, caption styling and the
 * layout refresh. A ViewFlipper switches to a progress page before each load and back to the image
 * page when it finishes. Layout-dependent values such as the strip's centre offset and the preview
 * size are computed only once the container has a width, through a global layout listener, and are
 * computed again on resume and on orientation change.
 */
package com.cysario.baconreader.reddit_gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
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
import com.cysario.baconreader.GlideApp;
import com.cysario.baconreader.LinkDispatcher;
import com.cysario.baconreader.LinkProcessor;
import com.cysario.baconreader.PostMediaHandler;
import com.cysario.baconreader.Preferences;
import com.cysario.baconreader.R;
import com.cysario.baconreader.gallery_viewer.GalleryAdapter;
import com.cysario.baconreader.gallery_viewer.GalleryItemClickListener;
import com.cysario.baconreader.gallery_viewer.GalleryItemDecoration;
import com.cysario.baconreader.gallery_viewer.YEllipzator;
import com.cysario.baconreader.imageutils.SaveImage;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.utils.ExtensionHelperKt;
import com.cysario.baconreader.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Also receives caption callbacks from YEllipzator: URL clicks, the finished spannable text and
 * the detection of ellipsized text.
 */
public class RedditGalleryViewer implements GalleryCallback, YEllipzator.OnMoreListener {

    /**
     * Child indexes in the ViewFlipper: 0 is the progress page and 1 is the image page.
     */
    private static final int PAGE_PROGRESS = 0;
    private static final int PAGE_IMAGE = 1;

    public View view;
    private final Activity activity;
    private PostMediaHandler postMediaHandler;
    private LinearLayout container;
    private ViewFlipper viewFlipper;
    private PhotoView imageView;

    private View descriptionContainer;
    private TextView descriptionView;
    private View closeDescription;
    private View backButton;
    private View forwardButton;
    private View readMoreView;
    private TextView imageLink;
    private int maxLines;
    private GestureDetector.OnDoubleTapListener gifTapListener;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private GalleryAdapter adapter;
    private RecyclerView.ItemDecoration itemDecoration = new GalleryItemDecoration();
    /**
     * Static, so the list from the latest execute call is shared by every instance and is what the
     * static getRedditGallery reads.
     */
    private static List<RedditImage> redditItems = new ArrayList<>();
    private YEllipzator ellipzator;
    /**
     * Scroll offset in pixels that places the current thumbnail in the middle of the strip;
     * initCenterSnapping computes it only while it is zero or negative.
     */
    private int recyclerCenter = 0;
    /**
     * Stays -1 until the first image is shown; refreshStillImage and scrollToCenter do nothing
     * while it is negative.
     */
    private int currentPosition = -1;
    /**
     * Matches no real orientation constant, so the first onConfigurationChanged call always
     * recomputes positions.
     */
    private int currentOrientation = -100;

    /**
     * Builds the whole view tree at once; the view is inflated without a parent and is not
     * attached to the container here.
     */
    public RedditGalleryViewer(Activity activity, LinearLayout container, PostMediaHandler postMediaHandler) {
        this.activity = activity;
        this.postMediaHandler = postMediaHandler;
        createView(container);

        container.setTag("container");
        viewFlipper.setTag("viewFlipper");
    }

    private void createView(LinearLayout container) {
        this.container = container;

        view = LayoutInflater.from(container.getContext()).inflate(R.layout.imgur_gallery_viewer, null);
        viewFlipper = view.findViewById(R.id.viewFlipper);
        imageView = view.findViewById(R.id.imageView);
        recyclerView = view.findViewById(R.id.recyclerView);
        descriptionContainer = view.findViewById(R.id.descriptionContainer);
        descriptionView = view.findViewById(R.id.descriptionView);
        closeDescription = view.findViewById(R.id.closeDescription);
        readMoreView = view.findViewById(R.id.readMoreView);
        backButton = view.findViewById(R.id.backButton);
        forwardButton = view.findViewById(R.id.forwardButton);
        imageLink = view.findViewById(R.id.image_link);

        // Both arrows use this listener and move one step from currentPosition; bounds are not
        // checked here because displayImage hides the back arrow at the first item and the forward
        // arrow at the last.
        View.OnClickListener buttonListener = v -> {
            int position = currentPosition;
            if (v.getId() == R.id.backButton) {
                position--;
            } else {
                position++;
            }
            adapter.updateCurrent(position);
            displayImage(position);
        };
        backButton.setOnClickListener(buttonListener);
        forwardButton.setOnClickListener(buttonListener);

        // Keeps the layout's line limit, which is restored for each new image after read-more has
        // raised it to Integer.MAX_VALUE.
        maxLines = descriptionView.getMaxLines();
        ellipzator = new YEllipzator(descriptionView, readMoreView, this);

        // A single tap toggles a GIF between playing and stopped; the double-tap callbacks return
        // true, so those events are reported as handled.
        gifTapListener = new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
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
            public boolean onDoubleTap(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }


        };


        layoutManager = new LinearLayoutManager(container.getContext(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // With no item animator, thumbnail updates redraw without change animations.
        recyclerView.setItemAnimator(null);
        recyclerView.addItemDecoration(itemDecoration);
        // Tapping a thumbnail selects it in the adapter and shows it, the same path the arrow
        // buttons take.
        recyclerView.addOnItemTouchListener(new GalleryItemClickListener(recyclerView.getContext(), (v, position) -> {
            adapter.updateCurrent(position);
            displayImage(position);
        }));
        adapter = new GalleryAdapter();
        recyclerView.setAdapter(adapter);

        // Defers the centre and preview-size calculation until the container is laid out; false
        // skips centring, since nothing is shown yet.
        calculate(false);
    }

    public void onResume() {
        setImagePositions();
    }

    /**
     * Reloads the current image after a layout change so it fits the new size; nothing happens
     * when no image is shown or when the item is a video.
     */
    public void refreshStillImage() {
        // there was no image displayed or if it's a video we are done
        if (currentPosition < 0 || ((RedditImage) adapter.getItem(currentPosition)).isVideo()) {
            return;
        }

        displayImage(currentPosition);
    }

    private void showProgress() {
        viewFlipper.setDisplayedChild(PAGE_PROGRESS);
    }

    private void showImage() {
        viewFlipper.setDisplayedChild(PAGE_IMAGE);
    }

    /**
     * Centre offset is half the container width minus half of the thumbnail width plus 2dp padding
     * on each side. Example: a 1080px container, a 150px thumbnail and 2dp = 6px give 162px, so
     * 540 - 81 = 459. It returns early with no width or when the offset is already set, and
     * setImagePositions resets it to 0 to force a new calculation.
     */
    private void initCenterSnapping(final boolean centerScroll) {
        if (container.getWidth() == 0 || recyclerCenter > 0) {
            return;
        }

        int containerWidth = container.getWidth();
        // get the sum of item width plus all padding
        float widthAllItems = recyclerView.getContext().getResources().getDimension(R.dimen.imgur_album_item_thumb) + (Utils.dpToPx( 2)*2);
        recyclerCenter = (int)((containerWidth / 2) - (widthAllItems/2f));

        if (centerScroll) scrollToCenter();
    }

    /**
     * Arrow visibility is set before the range check, so an index past the end updates the arrows
     * but changes nothing else. After that the order is: record the position, fill the caption,
     * centre the strip, show progress, then start the load, whose listener flips back to the image
     * page.
     */
    private void displayImage(int i) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        backButton.setVisibility(i == 0 ? View.GONE : View.VISIBLE);
        forwardButton.setVisibility(i == adapter.getItemCount() - 1 ? View.GONE : View.VISIBLE);
        if (i >= adapter.getItemCount()) {
            return;
        }

        currentPosition = i;
        RedditImage image = ((RedditImage) adapter.getItem(i));
        displayDescription(image);
        scrollToCenter();
        showProgress();
        glide(image);
    }


    /**
     * Gives the image view the flipper's current size so the load has target dimensions even
     * before the view is measured.
     */
    private void setPreviewSize() {
        imageView.getLayoutParams().width = viewFlipper.getWidth();
        imageView.getLayoutParams().height = viewFlipper.getHeight();
    }

    private void glide(RedditImage item) {
        String imageUrl = item.getLink();
        if (imageView.getWidth() == 0) {
            setPreviewSize();
        }

        // we want to avoid displaying the old image if possible
        imageView.setImageBitmap(null);

        // The memory cache is skipped, so each selection decodes the image again. Both listener
        // paths return false, so Glide still sets the result or the error into imageView, and both
        // switch back to the image page.
        GlideApp.with(activity)
                .load(imageUrl)
                .skipMemoryCache(true)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        showImage();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Only animated GIFs get the tap toggle; other images have it cleared so
                        // that a listener left from an earlier GIF does not stay active.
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

        // Rebinds the long-press save to this item's URL on every load.
        handleCurrentItemSaving(imageUrl);
    }

    /**
     * A long press wraps the URL in a minimal Link and saves it to the device; returning false
     * leaves the long click unconsumed.
     */
    private void handleCurrentItemSaving(String postedImageUrl) {
        imageView.setOnLongClickListener(v -> {
            Link currentLink = new Link();
            currentLink.name = "baconreader";
            currentLink.id = "baconreader";
            currentLink.url = postedImageUrl;

            ExtensionHelperKt.log("targetSDK30", "" + "RedditGalleryViewer" + " trying to save-image-to-device from Gallery", true);
            new SaveImage(activity, currentLink, savedLink -> {
            }).saveOnDeviceOnly();
            return false;
        });
    }

    /**
     * Hides the panel when the item has neither a title nor a description. Otherwise it joins
     * title and description with a blank line only when both exist, hands the text to YEllipzator,
     * and resets the line limit.
     */
    private void displayDescription(RedditImage item) {
        descriptionView.setOnClickListener(null);

        boolean isDescriptionOnly = !item.getHasTitle() && !item.getHasDescription();
        if (isDescriptionOnly) {
            descriptionVisibility(false);
            return;
        }

        descriptionVisibility(true);
        StringBuilder text = new StringBuilder()
                .append(item.getTitle());
        if (item.getHasTitle() && item.getHasDescription()) {
            text.append("\n\n");
        }
        text.append(item.getDescription());
        String seq = text.toString();
        ellipzator.execute(seq);

        // Restores the collapsed limit after an earlier read-more expansion.
        descriptionView.setMaxLines(maxLines);
        descriptionView.requestLayout();

        closeDescription.setOnClickListener(v-> descriptionVisibility(false));
        // Read-more removes the line limit, then hides the control and adds 12dp of bottom
        // padding.
        readMoreView.setOnClickListener(v->{
            descriptionView.setMaxLines(Integer.MAX_VALUE);
            handleReadMore(false);
        });

        // An outbound link, if present, is shown underlined; a tap decodes it and opens it through
        // LinkProcessor when the internal-browser preference is on, or in the external browser
        // otherwise.
        if (item.getHasImageLink()) {
            String imgLink = item.getImageLink();
            SpannableString spannableString = new SpannableString(imgLink);
            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
            imageLink.setText(spannableString);
            imageLink.setVisibility(View.VISIBLE);
            imageLink.setOnClickListener(v -> {
                String uri = Utils.urlDecode(imgLink);
                if (uri != null) {
                    if (Preferences.getInternalBrowser()) {
                        LinkProcessor processor = new LinkProcessor(activity, uri);
                        Intent intent = processor.getIntent();
                        if (intent != null) {
                            activity.startActivityForResult(intent, 10200);
                        }
                    } else {
                        Utils.openLinkInBrowser(activity, uri);
                    }
                }
            });
        } else {
            imageLink.setVisibility(View.GONE);
        }

    }

    /**
     * With show true the control is visible and bottom padding is 0; with show false the control
     * is gone and bottom padding is 12dp, while the other paddings are kept.
     */
    private void handleReadMore(boolean show) {
        readMoreView.setVisibility(show ? View.VISIBLE : View.GONE);

        int dp = show ? 0 : 12;
        int[] padding = {
                descriptionView.getPaddingLeft(),
                descriptionView.getPaddingTop(),
                descriptionView.getPaddingRight(),
                Utils.dpToPx(dp),
        };
        descriptionView.setPadding(padding[0], padding[1], padding[2], padding[3]);
    }

    /**
     * Showing animates translationY to 0 over 300ms; hiding moves the panel down by the
     * description text's height over 100ms. Visibility changes only when the animation ends, so a
     * hidden panel becomes GONE after it has slid out.
     */
    private void descriptionVisibility(boolean show) {
        int height = show ? 0 : descriptionView.getHeight();
        long duration = show ? 300 : 100;
        ObjectAnimator animation = ObjectAnimator.ofFloat(descriptionContainer, "translationY", height);
        animation.setDuration(duration);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                descriptionContainer.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
        animation.start();
    }

    /**
     * Places the current thumbnail recyclerCenter pixels from the strip's left edge, which centres
     * it once initCenterSnapping has run.
     */
    private void scrollToCenter() {
        if (currentPosition < 0) {
            return;
        }
        ((LinearLayoutManager) recyclerView.getLayoutManager())
                .scrollToPositionWithOffset(currentPosition, recyclerCenter);
    }

    /**
     * Shows progress and hides the image, clears the adapter, builds the list synchronously from
     * the link and passes it straight to onImageListReady.
     */
    public void execute(Link link) {
        showProgress();
        imageView.setVisibility(View.GONE);
        adapter.clear();
        redditItems = RedditGalleryViewer.getGalleryImages(link);
        onImageListReady(redditItems);
    }

    /**
     * An empty list leaves the progress page showing and displays nothing.
     */
    @Override
    public void onImageListReady(List<RedditImage> images) {
        imageView.setVisibility(View.VISIBLE);
        adapter.updateRedditGallery(images);
        if (images.size() > 0) {
            displayImage(0);
        }
    }

    /**
     * Asks the media handler to fall back to a web view; without a handler nothing happens.
     */
    @Override
    public void onImageListFailed() {
        if (postMediaHandler != null) {
            postMediaHandler.forceWebView(true);
        }
    }

    /**
     * Keeps gallery order and skips any item whose media id is absent from the link's metadata
     * map. A caption becomes the title. An outbound URL becomes the image link and also sets
     * hasDescription, so a link-only item still opens the panel. The first preview's u becomes the
     * preview. A null link or an empty gallery gives an empty list.
     */
    public static List<RedditImage> getGalleryImages(Link link) {
        List<RedditImage> imgurImages = new ArrayList<>();
        if (link != null && link.redditGalleryData != null && link.redditGalleryData.galleryItems.size() > 0) {
            for (RedditGalleryItem item : link.redditGalleryData.galleryItems) {
                RedditImage image = new RedditImage();
                String media_id = item.media_id;
                if (link.redditMediaMetadata.containsKey(media_id)) {
                    RedditMediaData metadata = link.redditMediaMetadata.get(media_id);
                    image.setLink(getRedditMediaUrl(metadata));
                    if (!TextUtils.isEmpty(item.caption)) {
                        image.setTitle(item.caption);
                        image.setHasTitle(true);
                    }
                    if (!TextUtils.isEmpty(item.outbound_url)) {
                        image.setImageLink(item.outbound_url);
                        image.setHasImageLink(true);
                        image.setHasDescription(true); // so that we can handle cases where the only data is the ImageLink
                    }
                    // set the preview from the first preview image
                    if (metadata != null && metadata.p != null) {
                        List<RedditImagePreview> previewImages = metadata.p;
                        if (previewImages.size() > 0) {
                            String preview = previewImages.get(0).u;
                            if (!TextUtils.isEmpty(preview)) {
                                image.setImagePreview(preview);
                            }
                        }
                    }
                    imgurImages.add(image);
                }
            }
        }
        return imgurImages;
    }

    /**
     * Builds the base URL plus id, a dot and the text after the first slash in m; for m
     * "image/png" and id "abc" the result is the base plus "abc.png". It returns an empty string
     * when data, m or id is null.
     */
    private static String getRedditMediaUrl(RedditMediaData data) {
        if (data == null || data.m == null) {
            return "";
        }
        String ext = data.m.split("/")[1];
        if (data.id != null) {
            String media_id = data.id;
            return RedditImage.Companion.getREDDIT_IMAGE_URL() + media_id + "." + ext;
        }
        return "";
    }

    /**
     * Returns the links of the list stored by the most recent execute, in gallery order.
     */
    public static List<String> getRedditGallery(Link link) {
        List<String> galleryArray = new ArrayList<>();
        for (RedditImage item : redditItems) {
            galleryArray.add(item.getLink());
        }
        return galleryArray;
    }

    /**
     * Recomputes the layout only when the orientation actually changes, not on other configuration
     * changes.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation != currentOrientation) {
            currentOrientation = newConfig.orientation;
            setImagePositions();
        }
    }

    /**
     * Clearing recyclerCenter lets initCenterSnapping compute it again for the new width, and true
     * re-centres the strip on the current image.
     */
    private void setImagePositions() {
        // has to be done via handler to get the updated view
        container.post(()->{
            recyclerCenter = 0;
            calculate(true);
        });
    }

    /**
     * Clears the memory cache of Glide's shared instance when the viewer is destroyed.
     */
    public void onDestroy() {
        Glide.get(activity).clearMemory();
    }

    public void setDescriptionTouchListener(View.OnTouchListener touchListener) {
        descriptionView.setOnTouchListener(touchListener);
    }

    /**
     * Waits for a layout pass in which the container has a non-zero width, then removes itself so
     * it runs only once. It re-adds the item decoration so the strip recomputes thumbnail offsets,
     * then updates the centre offset and preview size and reloads the current image.
     */
    private void calculate(final boolean centerScroll) {
        final View view = container;
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (container.getWidth() == 0) {
                            return;
                        } else {
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        recyclerView.removeItemDecoration(itemDecoration);
                        recyclerView.addItemDecoration(itemDecoration);
                        initCenterSnapping(centerScroll);
                        setPreviewSize();

                        refreshStillImage();
                    }
                });
    }

    /**
     * For caption link clicks, the URL is decoded, rewritten into an internal link when the
     * internal-browser preference is on, and then opened.
     */
    @Override
    public void onUrlClick(String url) {
        String uri = Utils.urlDecode(url);
        if (Preferences.getInternalBrowser()) {
            uri = LinkDispatcher.internalLink(uri);
        }
        Utils.openLinkInBrowser(activity, uri);
    }

    /**
     * Bolds the first title-length characters and enlarges them by 10%, which works because
     * displayDescription puts the title first. Any span error is swallowed, and the text then
     * stays unstyled.
     */
    @Override
    public void onSpanTextReady(Spannable text) {
        // sets the font size and style for the title in the TextView
        RedditImage item = ((RedditImage) adapter.getItem(currentPosition));
        if (item.getHasTitle()) {
            try {
                int length = item.getTitle().length();
                text.setSpan(new RelativeSizeSpan(1.10f), 0, length, 0);
                text.setSpan(new StyleSpan(Typeface.BOLD), 0, length, 0);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onMoreDisplayed() {
        // ellipsized text detected
    }

}
