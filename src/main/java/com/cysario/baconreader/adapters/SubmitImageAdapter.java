/*
 * Shows the images picked for a submission as a RecyclerView list, keeping each bitmap paired with
 * the URI it came from. The caller adds images with attachPicture and reads the URIs back with
 * getUris. Each row's buttons act on the bound item. Remove drops the item from the shared list,
 * and rotate runs RotateImageTask, then writes the new URI and bitmap into the item and rebinds
 * the row.
 */
package com.cysario.baconreader.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.cysario.baconreader.R;
import com.cysario.baconreader.imageutils.RotateImageTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SubmitImageAdapter extends RecyclerView.Adapter<SubmitImageAdapter.SubmitImageHolder> {

    /**
     * Public and mutable: code outside the adapter that changes it must also call the notify
     * methods itself.
     */
    public List<SubmitImageItem> items = new ArrayList<>();

    /**
     * Copies the URIs in display order into a new list, so later edits to items don't change the
     * result. A null URI is copied as null.
     */
    public ArrayList<Uri> getUris() {
        ArrayList<Uri> list = new ArrayList<>();
        for (SubmitImageItem item: items) {
            list.add(item.photoUri);
        }
        return list;
    }

    @Override
    public SubmitImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_submit_image, parent, false);
        return new SubmitImageHolder(view);
    }

    @Override
    public void onBindViewHolder(SubmitImageHolder holder, int position) {
        SubmitImageItem item = items.get(position);
        holder.update(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void attachPicture(Bitmap bitmap, Uri photoUri) {
        items.add(new SubmitImageItem(bitmap, photoUri));
        // Rebinds every row, not only the new last one.
        notifyDataSetChanged();
    }

    /**
     * indexOf goes through SubmitImageItem.equals, which compares URIs only. If two items share a
     * URI, the first one is removed. An item already removed gives -1 and is ignored.
     */
    private void removePic(SubmitImageItem item) {
        int index = items.indexOf(item);
        if (index >= 0) {
            notifyItemRemoved(index);
            items.remove(index);
        }
    }

    class SubmitImageHolder extends RecyclerView.ViewHolder {
        private ImageView imagePicture;
        private ImageView rotateView;
        private ImageView removeView;
        private View container;
        /**
         * Makes sure the layout listener is added only once per holder, even though update runs
         * again on every rebind and after every rotation.
         */
        private boolean isCreated = false;

        SubmitImageHolder(View itemView) {
            super(itemView);
            imagePicture = (ImageView) itemView.findViewById(R.id.linkPic);
            rotateView = (ImageView) itemView.findViewById(R.id.rotateView);
            removeView = (ImageView) itemView.findViewById(R.id.removeView);
            container = itemView.findViewById(R.id.container);
        }

        public void update(SubmitImageItem item) {
            if (!isCreated) {
                isCreated = true;
                // The image has no size until layout, so the container is sized in a layout
                // callback rather than here.
                imagePicture.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Layout passes with a zero width or height are skipped, and the listener
                        // stays registered. On the first pass where both are positive, the
                        // listener removes itself and the container takes the image's exact pixel
                        // size.
                        if (imagePicture.getWidth() > 0 && imagePicture.getHeight() > 0) {
                            imagePicture.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            container.setLayoutParams(new LinearLayout.LayoutParams(imagePicture.getWidth(), imagePicture.getHeight()));
                        }
                    }
                });
            }

            imagePicture.setImageBitmap(item.pic);

            // The click handlers are set again on every bind, so they always act on the item bound
            // most recently.
            removeView.setOnClickListener(v -> removePic(item));

            rotateView.setOnClickListener(v -> {
                // The cast requires the row's context to be an Activity; any other context throws
                // ClassCastException. The callback's message argument is not used.
                new RotateImageTask((Activity) itemView.getContext(), rotateView, imagePicture, (photoUri, pic, message) -> {
                    item.photoUri = photoUri;
                    item.pic = pic;
                    // Rebinding shows the rotated bitmap. The URI is stored too, so getUris
                    // returns the rotated file.
                    update(item);
                }).execute();
            });
        }
    }

    /**
     * Two items are equal when their URIs are equal, whatever their bitmaps hold.
     */
    public static class SubmitImageItem {
        public Uri photoUri;
        Bitmap pic;

        SubmitImageItem(Bitmap pic, Uri photoUri) {
            this.pic = pic;
            this.photoUri = photoUri;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            SubmitImageItem item = (SubmitImageItem) o;
            return Objects.equals(photoUri, item.photoUri);
        }

        @Override
        public int hashCode() {
            // Agrees with equals: a null URI hashes to 0, the same as Objects.equals treating two
            // nulls as equal.
            return photoUri != null ? photoUri.hashCode() : 0;
        }
    }
}
