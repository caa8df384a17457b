// Stand-in for Google Mobile Ads SDK (not served by any registry): only the members this project calls.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.MediaContent;

/** Shows the main image of the media content. */
public class MediaView extends FrameLayout {
    private final ImageView image;

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        image = new ImageView(context);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMediaContent(MediaContent content) {
        image.setImageDrawable(content == null ? null : content.getMainImage());
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) { image.setScaleType(scaleType); }
}
