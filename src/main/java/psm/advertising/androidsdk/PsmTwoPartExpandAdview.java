/*
 * Shows a web view supplied by the caller in a translucent dialog on a black background, for the
 * second part of an MRAID two-part expand. expandAd builds the dialog, which passes itself to the
 * ad view as its container. showAd then sets the window flags, places the window just below the
 * status bar at the given size, positions the close button and shows the dialog. close and the
 * close button both call restoreOrientation before dismissing.
 */
package psm.advertising.androidsdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

@SuppressLint("ViewConstructor")
public class PsmTwoPartExpandAdview extends Dialog implements IPsmInterstitialAd, DialogInterface {
    private PsmSimpleAdView adView;
    private ImageButton closeButton;
    private final OrientationHelper helper;

    private View.OnClickListener closeHandler = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            closeDialog();
        }
    };

    public static PsmTwoPartExpandAdview expandAd(Context context, PsmSimpleAdView ad, int width, int height, WebView webView,
                                                  String customClosePosition, Boolean useCustomCloseButton){
        PsmTwoPartExpandAdview inter = new PsmTwoPartExpandAdview(context, ad);
        inter.showAd(width, height, webView, customClosePosition, useCustomCloseButton);
        return inter;
    }

    public PsmTwoPartExpandAdview(Context context, PsmSimpleAdView ad) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        adView = ad;
        adView.setAdContainer(this);
        closeButton = new ImageButton(context);
        helper = new OrientationHelper(context);

        closeButton.setOnClickListener(closeHandler);
        closeButton.setBackgroundColor(0);
        closeButton.setImageResource(R.drawable.ic_close_ad);
    }
    @SuppressLint("RtlHardcoded")
    public void showAd(int width, int height, WebView webView, String customClosePosition, Boolean useCustomCloseButton){
        WindowManager.LayoutParams windowLayout = getWindow().getAttributes();
        // With these flags, touches outside the window reach what lies behind it, the window may
        // extend past the screen, and nothing behind is dimmed.
        windowLayout.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        windowLayout.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        windowLayout.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        windowLayout.gravity = Gravity.TOP|Gravity.LEFT;

        int offsetX = 0;
        // The window starts at the left edge just below the status bar, so offsetY equals the
        // status bar height in pixels.
        int offsetY = DisplayProperties.getStatusBarSizePixels(getContext());

        // Applies the flags and gravity set above, because it calls setAttributes on the same
        // attribute object.
        setResizeProperties(offsetX, offsetY, width, height, customClosePosition);

        RelativeLayout layout = new RelativeLayout(getContext());
        layout.setBackgroundColor(Color.BLACK);

        layout.addView(webView);
        // Unboxing means useCustomCloseButton must not be null. When it is true, no close button
        // is added.
        if(useCustomCloseButton == false){
            layout.addView(closeButton);
        }
        setContentView(layout);
        show();
    }

    private void setCloseButtonPosition(String customClosePosition) {
        // The button takes its image's own size. The position string must not be null: bottom-left
        // pins the button to the bottom and left edges, and an unrecognized value centres it.
        RelativeLayout.LayoutParams buttonParameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Vertical factor
        if(customClosePosition.startsWith("top-")) {
            buttonParameters.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        else if(customClosePosition.startsWith("bottom-")){
            buttonParameters.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        else{
            buttonParameters.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        // Horizontal factor
        if(customClosePosition.endsWith("-left")) {
            buttonParameters.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        else if(customClosePosition.endsWith("-right")){
            buttonParameters.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        else{
            buttonParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        closeButton.setLayoutParams(buttonParameters);
    }

    @Override
    public void setCustomClose(boolean internal) {}


    @Override
    public void setOrientationProperties(boolean allowOrientationChange, String forceOrientation) {
        helper.setOrientation(allowOrientationChange, forceOrientation);
    }

    @Override
    public void close() {
        helper.restoreOrientation();
        dismiss();
    }

    @Override
    public void setResizeProperties(int offsetX, int offsetY, int width, int height, String customClosePosition){
        // May be called again after showing. It overwrites the offset and size on the current
        // attributes, reapplies them and repositions the close button.
        WindowManager.LayoutParams windowLayout = getWindow().getAttributes();
        windowLayout.x = offsetX;
        windowLayout.y = offsetY;
        windowLayout.width = width;
        windowLayout.height = height;
        getWindow().setAttributes(windowLayout);
        setCloseButtonPosition(customClosePosition);
    }

    /**
     * Takes the same steps as close and is what the close button triggers.
     */
    protected void closeDialog() {
        helper.restoreOrientation();
        dismiss();
    }
}
