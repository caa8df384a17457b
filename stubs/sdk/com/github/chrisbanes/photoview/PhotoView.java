// Stand-in for PhotoView (not served by any registry): only the members this project calls.
package com.github.chrisbanes.photoview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/** An image view that reports taps (no zoom): a single tap goes to the view-tap listener, unless a double-tap listener is set. */
public class PhotoView extends AppCompatImageView {
    private final GestureDetector detector;
    private final GestureDetector.OnDoubleTapListener defaultTaps = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (viewTapListener != null) viewTapListener.onViewTap(PhotoView.this, e.getX(), e.getY());
            return true;
        }
    };
    private OnViewTapListener viewTapListener;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }
        });
        detector.setOnDoubleTapListener(defaultTaps);
    }

    public void setOnViewTapListener(OnViewTapListener listener) { viewTapListener = listener; }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        detector.setOnDoubleTapListener(listener != null ? listener : defaultTaps);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
