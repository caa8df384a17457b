/*
 * Centers the thumbnail strip by giving only the item at adapter position 0 a left offset of half
 * the unused width.
 */
package com.cysario.baconreader.gallery_viewer;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cysario.baconreader.R;
import com.cysario.baconreader.utils.Utils;

public class GalleryItemDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != 0) return;

        int thumbWidth = (int) parent.getContext().getResources().getDimension(R.dimen.imgur_album_item_thumb);
        int parentWidth = parent.getMeasuredWidth();
        // Each thumbnail is counted as its dimension plus Utils.dpToPx(8). For example, with a
        // 100px thumb, a 16px result from dpToPx and 3 items, the strip is 348px, so a 1000px
        // parent gives a left offset of 326px. When the strip is as wide as the parent or wider,
        // no offset is set.
        int thumbsWidth = (thumbWidth + Utils.dpToPx(8)) * parent.getAdapter().getItemCount();
        int side = thumbsWidth > 0 ? (parentWidth - thumbsWidth) : 0;

        if (side > 0) outRect.left = side / 2;
    }
}
