// Stand-in for Google Mobile Ads SDK (not served by any registry): only the members this project calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Banner base: a load fetches the ad unit's creative from the ad server, shows its markup in a web
 * view (kept, as the SDK's banner keeps its creative's web view) and reports onAdLoaded on the main
 * looper, or onAdFailedToLoad on no fill; onAdImpression follows once the loaded banner is shown.
 */
public abstract class BaseAdView extends FrameLayout {
    private String adUnitId;
    private AdListener adListener;
    private ResponseInfo responseInfo;
    /** The served creative's web view, held as the SDK's banner holds it. */
    private WebView creative;
    private boolean impressionDue;
    AdSize adSize;

    protected BaseAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public String getAdUnitId() { return adUnitId; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public AdListener getAdListener() { return adListener; }

    public ResponseInfo getResponseInfo() { return responseInfo; }

    public AdSize getAdSize() { return adSize; }

    /** Asks the ad server for this unit's creative; a served one is shown in a web view. */
    public void loadAd(AdRequest request) {
        ServedCreative.load(adUnitId, getAdSize(), request, new ServedCreative.Callback() {
            @Override
            public void onLoaded(ServedCreative served) {
                removeAllViews();
                creative = new WebView(getContext());
                creative.setBackgroundColor(Color.LTGRAY);
                creative.loadDataWithBaseURL(ServedCreative.AD_SERVER, served.response.optString("html"), "text/html", "UTF-8", null);
                int dp = adSize != null && adSize.height > 0 ? adSize.height : 50;
                addView(creative, new LayoutParams(LayoutParams.MATCH_PARENT,
                        (int) (dp * getResources().getDisplayMetrics().density)));
                responseInfo = ResponseInfo.PLACEHOLDER;
                impressionDue = true;
                if (adListener != null) adListener.onAdLoaded();
                impressionIfShown();
            }

            @Override
            public void onFailed(LoadAdError error) {
                if (adListener != null) adListener.onAdFailedToLoad(error);
            }
        });
    }

    /** Called on attach too, and when this view or a parent changes visibility. */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        impressionIfShown();
    }

    /** A loaded banner's first showing on screen is its impression. */
    private void impressionIfShown() {
        if (!impressionDue || !isAttachedToWindow() || !isShown()) return;
        impressionDue = false;
        if (adListener != null) adListener.onAdImpression();
    }

    public void pause() {}

    public void resume() {}

    public void destroy() {
        removeAllViews();
        creative = null;
        impressionDue = false;
    }
}
