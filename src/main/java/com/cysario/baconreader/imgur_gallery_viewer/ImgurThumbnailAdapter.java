/*
 * Feeds a list of Imgur items into a RecyclerView of thumbnails and tracks one selected position,
 * which each holder draws as active.
 */
package com.cysario.baconreader.imgur_gallery_viewer;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ImgurThumbnailAdapter extends RecyclerView.Adapter <ImgurThumbnailHolder> {

    private List<ImgurImage> items = new ArrayList<>();
    private int current = 0;

    @Override
    public ImgurThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ImgurThumbnailHolder.resourceId, null);
        return new ImgurThumbnailHolder(view);
    }

    @Override
    public void onBindViewHolder(ImgurThumbnailHolder holder, int position) {
        holder.update(items.get(position), current == position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list are not
     * seen; null leaves the adapter empty.
     */
    public void update(List<ImgurImage> urls) {
        items.clear();
        if (urls != null) {
            items.addAll(urls);
        }
        notifyDataSetChanged();
    }

    public ImgurImage getItem(int position) {
        return items.get(position);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Marks both the old and new positions as changed, so the old highlight is cleared and the new
     * one drawn; their rebinds read current after this assignment.
     */
    public void updateCurrent(int position) {
        notifyItemChanged(current);
        notifyItemChanged(position);
        current = position;
    }
}
