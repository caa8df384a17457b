// Stand-in for Google Mobile Ads SDK (not served by any registry): only the members this project calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Banner base: a load fetches the ad unit's creative from the ad server, shows a plain coloured
 * placeholder for it and reports onAdLoaded on the main looper, or onAdFailedToLoad on no fill.
 */
public abstract class BaseAdView extends FrameLayout {
    private String adUnitId;
    private AdListener adListener;
    private ResponseInfo responseInfo;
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

    /** Asks the ad server for this unit's creative; a served one shows as a plain coloured placeholder. */
    public void loadAd(AdRequest request) {
        ServedCreative.load(adUnitId, getAdSize(), new ServedCreative.Callback() {
            @Override
            public void onLoaded(ServedCreative served) {
                removeAllViews();
                View placeholder = new View(getContext());
                placeholder.setBackgroundColor(Color.LTGRAY);
                placeholder.setContentDescription(served.headline);
                int dp = adSize != null && adSize.height > 0 ? adSize.height : 50;
                addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT,
                        (int) (dp * getResources().getDisplayMetrics().density)));
                responseInfo = ResponseInfo.PLACEHOLDER;
                if (adListener != null) adListener.onAdLoaded();
            }

            @Override
            public void onFailed(LoadAdError error) {
                if (adListener != null) adListener.onAdFailedToLoad(error);
            }
        });
    }

    public void pause() {}

    public void resume() {}

    public void destroy() { removeAllViews(); }
}
