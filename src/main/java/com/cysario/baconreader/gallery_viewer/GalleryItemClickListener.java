/*
 * Reports taps on RecyclerView rows by looking at touches before the RecyclerView handles them.
 * Events over a row go through a GestureDetector, and when it reports a single tap the row's
 * adapter position is passed to the callback.
 */
package com.cysario.baconreader.gallery_viewer;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns a single tap on a thumbnail row into onItemClick(row view, adapter position). Touches
 * are never consumed, so scrolling the strip keeps working.
 */
public class GalleryItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;

    public GalleryItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        // Only onSingleTapUp is overridden, so onTouchEvent returns true just for the lifting of a
        // tap, not for scrolls, flings or long presses.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        // Because of the short-circuit, events between rows or with no listener never reach the
        // detector.
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
            int position = recyclerView.getChildAdapterPosition(child);
            // NO_POSITION means the row no longer maps to an adapter item, and such taps are
            // dropped.
            if (position != RecyclerView.NO_POSITION) listener.onItemClick(child, position);
        }
        // Returning false leaves the gesture to the RecyclerView, so scrolling is unaffected.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
