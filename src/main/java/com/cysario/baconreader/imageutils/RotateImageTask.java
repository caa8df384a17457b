/*
 * Rotates the bitmap shown in an ImageView a quarter turn on a background thread, saves it as a
 * PNG in the activity's cache directory, then displays it and gives its file Uri to a listener.
 * onPreExecute hides the rotate control and onPostExecute shows it again on both outcomes, so it
 * can't be pressed while a rotation runs. doInBackground signals any failure by returning null.
 */
package com.cysario.baconreader.imageutils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class RotateImageTask extends AsyncTask<Void, Void, RotateImageTask.RotateResult> {

    private final ImageView imageView;
    private final OnRotateImageListener listener;
    private final Activity activity;
    private final View rotateView;

    /**
     * To set a new picture to the imageView
     */
    public interface OnRotateImageListener {
        void onPictureRotated(Uri newUri, Bitmap bm, String viewTag);
    }

    public RotateImageTask(Activity activity, View rotateView, ImageView imageView, OnRotateImageListener listener) {
        this.activity = activity;
        this.imageView = imageView;
        this.listener = listener;
        this.rotateView = rotateView;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        rotateView.setVisibility(View.GONE);
    }

    @Override
    protected RotateResult doInBackground(Void... voids) {
        // The drawable must be a BitmapDrawable; any other kind of drawable makes this cast throw.
        Bitmap originalBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        Matrix matrix = new Matrix();
        // A 90-degree turn swaps the dimensions, so a 400x300 bitmap comes out 300x400.
        matrix.postRotate(90);
        Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, false);

        File tmpFile = null;
        try {
            // The empty suffix leaves the temp file without an extension; each run creates a new
            // file with the "post" prefix.
            tmpFile = File.createTempFile("post", "", activity.getCacheDir());
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(tmpFile);
                // PNG is lossless, so the quality of 100 has no effect; a false return makes the
                // result null.
                if (!rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // An IOException thrown by close reaches the outer catch and also makes the result
                // null.
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return new RotateResult(rotatedBitmap, Uri.fromFile(tmpFile));
    }

    @Override
    protected void onPostExecute(RotateResult result) {
        // On failure the image and listener are left as they were; only the control comes back.
        if (result == null) {
            rotateView.setVisibility(View.VISIBLE);
            return;
        }
        imageView.setImageBitmap(result.bitmap);
        // The listener receives the same bitmap just set on the view, tagged "rotate".
        listener.onPictureRotated(result.uri, result.bitmap, "rotate");
        rotateView.setVisibility(View.VISIBLE);
    }

    /**
     * Pairs the rotated bitmap with the Uri of its saved copy.
     */
    public class RotateResult {
        Bitmap bitmap;
        Uri uri;

        public RotateResult(Bitmap bitmap, Uri uri) {
            this.bitmap = bitmap;
            this.uri = uri;
        }
    }
}
