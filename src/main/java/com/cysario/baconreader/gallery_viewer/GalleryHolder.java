/*
 * Binds one gallery thumbnail. It sets the active or dimmed look, then loads the small thumbnail
 * URL with Glide and flips a ViewFlipper to the image or error child from the request callbacks.
 * The play badge is shown only once the image is ready and only when the item is a video or GIF.
 */
package com.cysario.baconreader.gallery_viewer;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cysario.baconreader.GlideApp;
import com.cysario.baconreader.R;
import com.cysario.baconreader.utils.ThemeHelper;

public class GalleryHolder extends RecyclerView.ViewHolder {
    /**
     * Indices of the ViewFlipper children chosen from the load callbacks.
     */
    private static final int ACTION_IMAGE = 1;
    private static final int ACTION_ERROR = 2;
    /**
     * Layout the adapter inflates for each holder.
     */
    public static int resourceId = R.layout.item_imgur_thumbnail;

    private final ImageView imageView;
    private final ImageView playView;
    private final ViewFlipper flipper;
    private final FrameLayout imageContainer;

    public GalleryHolder(View itemView) {
        super(itemView);

        imageView = (ImageView) itemView.findViewById(R.id.imageView);
        playView = (ImageView) itemView.findViewById(R.id.playView);
        flipper = (ViewFlipper) itemView.findViewById(R.id.flipper);
        imageContainer = (FrameLayout) itemView.findViewById(R.id.imageContainer);
    }

    public void update(final GalleryImage image, boolean active) {
        // Inactive thumbnails are drawn at 40 percent opacity, and the container background comes
        // from a theme attribute resolved by ThemeHelper.
        itemView.setAlpha(active ? 1f : 0.4f);
        int id = active
                ? R.attr.imgur_thumb_background_active
                : R.attr.imgur_thumb_background;
        imageContainer.setBackgroundResource(ThemeHelper.getResourceId(id));

        String thumbUrl = image.thumbnail(GalleryImage.THUMB_SMALL);

        // Skips the memory cache but keeps the source data on disk; thumbnail(0.4f) first shows a
        // copy at 40 percent of the target size while the full one loads.
        GlideApp.with(imageView.getContext()).load(thumbUrl)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .centerCrop()
                .dontAnimate()
                .thumbnail(0.4f)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        flipper.setDisplayedChild(ACTION_ERROR);
                        // Returning false lets Glide go on with its normal handling of the
                        // failure.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        playView.setVisibility(image.isVideo() || image.isGif() ? View.VISIBLE : View.GONE);
                        flipper.setDisplayedChild(ACTION_IMAGE);
                        // Returning false lets Glide set the drawable on the ImageView itself.
                        return false;
                    }
                })
                .into(imageView);
    }
}
