/*
 * Binds one Imgur thumbnail cell: it dims or highlights the cell by selection, swaps its
 * background theme attribute, then loads the small thumbnail URL with Glide. A ViewFlipper
 * switches to the image child when loading succeeds or the error child when it fails, and a play
 * overlay marks videos and GIFs.
 */
package com.cysario.baconreader.imgur_gallery_viewer;

import android.graphics.drawable.Drawable;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.cysario.baconreader.R;
import com.cysario.baconreader.utils.ThemeHelper;

public class ImgurThumbnailHolder extends RecyclerView.ViewHolder {

    /**
     * Child indices of the flipper shown on success and on failure.
     */
    private static final int ACTION_IMAGE = 1;
    private static final int ACTION_ERROR = 2;
    public  static int resourceId = R.layout.item_imgur_thumbnail;

    private final ImageView imageView;
    private final ImageView playView;
    private final ViewFlipper flipper;
    private final FrameLayout imageContainer;

    public ImgurThumbnailHolder(View itemView) {
        super(itemView);

        imageView = (ImageView) itemView.findViewById(R.id.imageView);
        playView = (ImageView) itemView.findViewById(R.id.playView);
        flipper = (ViewFlipper) itemView.findViewById(R.id.flipper);
        imageContainer = (FrameLayout) itemView.findViewById(R.id.imageContainer);
    }

    public void update(final ImgurImage image, boolean isActive) {
        // Inactive cells are drawn at 40% opacity and the active one fully opaque.
        itemView.setAlpha(isActive ? 1.0f : 0.4f);
        final int imgurBackground = isActive ? R.attr.imgur_thumb_background_active : R.attr.imgur_thumb_background;
        imageContainer.setBackgroundResource(ThemeHelper.getResourceId( imgurBackground ));
        String thumb = image.thumbnail(ImgurImage.THUMB_SMALL);

        // Skips the memory cache but keeps the fetched source data on disk, and crops the image to
        // fill the view.
        RequestOptions options = new RequestOptions()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .centerCrop();

        Glide.with(imageView.getContext())
                .load(thumb)
                .apply(options)
                .thumbnail(0.4f)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        flipper.setDisplayedChild(ACTION_ERROR);
                        // Returning false lets Glide continue its normal failure handling on the
                        // target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Sets the overlay again on each successful load, since holders are
                        // recycled between items.
                        playView.setVisibility(image.isVideo() || image.isGif() ? View.VISIBLE : View.GONE);
                        flipper.setDisplayedChild(ACTION_IMAGE);
                        // Returning false lets Glide put the drawable into imageView itself.
                        return false;
                    }
                })
                .into(imageView);
    }
}
