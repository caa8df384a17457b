/*
 * Lists the three ways to supply a photo, camera, gallery and drawing, each with a text label and
 * an icon taken from the theme. The entries are fixed at construction, in the same order as their
 * type constants, so a position equals its type for all three. Rows are recycled: each inflated
 * view keeps a Holder in its tag, and getView rebinds it to the entry at the requested position.
 */
package com.cysario.baconreader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysario.baconreader.R;
import com.cysario.baconreader.utils.ThemeHelper;

import java.util.ArrayList;

public class UploadPhotoSelectorAdapter extends BaseAdapter {
    public static final int TYPE_CAMERA = 0;
    public static final int TYPE_GALLERY = 1;
    public static final int TYPE_DRAW = 2;
    private ArrayList<PhotoSelector> list = new ArrayList<>();
    private Context context;


    /**
     * title is a string resource id and image is a drawable resource id. Neither is the text or
     * the image itself.
     */
    public static class PhotoSelector {
        public int type;
        public int title;
        public int image;

        public PhotoSelector(int type, int title, int image) {
            this.type = type;
            this.title = title;
            this.image = image;
        }
    }

    public UploadPhotoSelectorAdapter(Context context) {
        this.context = context;
        // Icons are read from theme attributes when the adapter is built. A theme change after
        // that is not picked up by an adapter that already exists.
        list.add(new PhotoSelector(TYPE_CAMERA, R.string.camera, ThemeHelper.getResourceId(R.attr.ic_camera)));
        list.add(new PhotoSelector(TYPE_GALLERY, R.string.gallery, ThemeHelper.getResourceId(R.attr.ic_gallery)));
        list.add(new PhotoSelector(TYPE_DRAW, R.string.draw, ThemeHelper.getResourceId(R.attr.ic_draw)));
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public PhotoSelector getItem(int position) {
        // ArrayList.get throws IndexOutOfBoundsException for any position outside 0 to 2.
        return list.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled view already holds its Holder, so findViewById and the font setup run only
        // once per view.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.photo_selector_item, parent, false);
            view.setTag(new Holder(view));
        }
        Holder holder = (Holder) view.getTag();
        holder.updateView(getItem(position));
        return view;
    }

    private class Holder {
        private TextView textView;
        private ImageView imageView;

        public Holder(View view) {
            textView = (TextView) view.findViewById(R.id.textView);
            imageView = (ImageView) view.findViewById(R.id.imageView);
            // Applies the regular font only to the label, given by its id.
            ThemeHelper.applyRegularBunch(view, new int[]{textView.getId()});
        }

        public void updateView(PhotoSelector item) {
            // setText with an int treats the value as a string resource id.
            textView.setText(item.title);
            imageView.setImageResource(item.image);
        }
    }
}
