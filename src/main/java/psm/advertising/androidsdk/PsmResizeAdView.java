/*
 * Shows an ad's web view in a small translucent dialog window at a given offset and size, for
 * MRAID resize. resizeAd builds the dialog, which passes itself to the ad view as its container.
 * showAd then sets the window flags, applies position, size and close-button placement, moves the
 * web view into a relative layout and shows the dialog. Closing by button, by close or by back
 * press calls restoreOrientation on the orientation helper, and clears the fullscreen flag if it
 * was set.
 */
package psm.advertising.androidsdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

@SuppressLint("ViewConstructor")
public class PsmResizeAdView extends Dialog implements IPsmInterstitialAd {

    private final boolean isFullscreen;
    private PsmSimpleAdView adView;
    private ImageButton closeButton;
    private final OrientationHelper orientationHelper;

    private View.OnClickListener closeHandler = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            closeDialog();
        }
    };

    public static PsmResizeAdView resizeAd(Context context, PsmSimpleAdView ad, int offsetX, int offsetY,int width, int height,
                                            String customClosePosition, boolean useCustomClose, boolean isResize){
        PsmResizeAdView inter = new PsmResizeAdView(context, ad, false, isResize);
        inter.showAd(offsetX, offsetY, width, height, customClosePosition, useCustomClose);
        return inter;
    }

    private PsmResizeAdView(Context context, PsmSimpleAdView ad, boolean fullscreen, boolean isResize) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        isFullscreen = fullscreen;
        adView = ad;
        adView.setAdContainer(this);
        closeButton = new ImageButton(context);
        orientationHelper = new OrientationHelper(context);

        closeButton.setOnClickListener(closeHandler);
        closeButton.setBackgroundColor(0);
        // With isResize true no image is set, so the close button stays a see-through tap target.
        // Background colour 0 is fully transparent in ARGB.
        if (!isResize) {
            closeButton.setImageResource(R.drawable.ic_close_ad);
        }
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @SuppressLint("RtlHardcoded")
    private void showAd(int offsetX, int offsetY, int width, int height, String customClosePosition, Boolean useCustomClose) {

        WindowManager.LayoutParams windowLayout = getWindow().getAttributes();
        // With these flags, touches outside the window go to the app behind it, the window may
        // extend past the screen edges, and the content behind is not dimmed.
        windowLayout.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        windowLayout.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        windowLayout.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // Top-left gravity makes the x and y offsets count from the top-left corner of the screen.
        windowLayout.gravity = Gravity.TOP|Gravity.LEFT;
        // The flags and gravity changed above take effect through the setAttributes call inside
        // setResizeProperties.
        setResizeProperties(offsetX, offsetY, width, height, customClosePosition);

        RelativeLayout layout = new RelativeLayout(getContext());
        layout.addView(adView.detachAndGetWebview());
        // Unboxing means useCustomClose must not be null. When it is true, no close button is
        // added.
        if(useCustomClose == false){
            layout.addView(closeButton);
        }
        setContentView(layout);

        // Cancelling already dismisses the dialog, so only the cleanup in innerclose is needed
        // here.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                PsmLog.d("PsmResizeAdView", "closing resized adview");
                innerclose ();
            }
        });
        show();
    }

    private void setCloseButtonPosition(String customClosePosition) {
        // Rounds the screen density to a whole factor. For example, density 2.75 gives 2.75 + 0.5
        // = 3.25, which truncates to 3, so the button is 150 by 150 pixels.
        int scaleRatio = (int) (getContext().getResources().getDisplayMetrics().density + 0.5f);

        int height = scaleRatio * 50;
        int width = scaleRatio * 50;

        // customClosePosition must not be null. A value like top-right aligns the button to the
        // top and right edges, while a value with no known prefix or suffix, such as center,
        // centres it both ways.
        RelativeLayout.LayoutParams buttonParameters = new RelativeLayout.LayoutParams(width, height);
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
    public void setResizeProperties(int offsetX, int offsetY, int width, int height, String customClosePosition){
        // Can be called again after the dialog is showing to move or resize the window. The same
        // attribute object is updated and reapplied, then the close button is repositioned.
        WindowManager.LayoutParams windowLayout = getWindow().getAttributes();
        windowLayout.x = offsetX;
        windowLayout.y = offsetY;
        windowLayout.width = width;
        windowLayout.height = height;
        getWindow().setAttributes(windowLayout);
        setCloseButtonPosition(customClosePosition);
    }

    private void innerclose () {
        if (isFullscreen) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        orientationHelper.restoreOrientation();
    }

    private void closeDialog() {
        innerclose();
        dismiss();
    }

    @Override
    public void setCustomClose(boolean internal) {}

    @Override
    public void setOrientationProperties(boolean allowOrientationChange, String forceOrientation) {
        orientationHelper.setOrientation(allowOrientationChange, forceOrientation);
    }

    @Override
    public void close() {
        innerclose();
        dismiss();
    }
}
