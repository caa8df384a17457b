// Stand-in for PhotoView (not served by any registry): only the members this project calls.
package com.github.chrisbanes.photoview;

import android.view.View;

public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
