/*
 * RecyclerView adapter for a thumbnail strip that holds GalleryImage items from either an Imgur or
 * a Reddit gallery and tracks one current position. Each bind tells the holder whether its
 * position is the current one, so the holder can draw the active look.
 */
package com.cysario.baconreader.gallery_viewer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cysario.baconreader.imgur_gallery.ImgurImage;
import com.cysario.baconreader.reddit_gallery.RedditImage;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryHolder> {
    private List<GalleryImage> items = new ArrayList<>();
    private int current = 0;

    @Override
    public GalleryHolder onCreateViewHolder(ViewGroup parent, int i) {
        View item = LayoutInflater.from(parent.getContext())
                .inflate(GalleryHolder.resourceId, null);

        return new GalleryHolder(item);
    }

    @Override
    public void onBindViewHolder(GalleryHolder galleryHolder, int i) {
        GalleryImage item = items.get(i);

        galleryHolder.update(item, current == i);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces the list rather than appending to it; a null list leaves the adapter empty.
     */
    public void updateImgurGallery(List<ImgurImage> coll) {
        items.clear();
        if (coll != null) {
            items.addAll(coll);
        }

        notifyDataSetChanged();
    }

    public void updateRedditGallery(List<RedditImage> coll) {
        items.clear();
        if (coll != null) {
            items.addAll(coll);
        }

        notifyDataSetChanged();
    }

    public GalleryImage getItem(int position) {
        return items.get(position);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Notifies both the old and the new position so each rebinds with the right active flag; for
     * example, moving from 2 to 5 dims item 2 and highlights item 5. current can be updated after
     * the calls because binding happens later.
     */
    public void updateCurrent(int position) {
        notifyItemChanged(current);
        notifyItemChanged(position);

        current = position;
    }
}
