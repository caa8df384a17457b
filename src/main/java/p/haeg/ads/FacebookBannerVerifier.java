package p.haeg.ads;

import android.view.View;

import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

/**
 * Verifies Facebook banners: the banner WebView is watched and its URLs are checked.
 */
public class FacebookBannerVerifier extends AbstractAdAdapter {


    public FacebookBannerVerifier(AdVerificationReporter reporter, AHListener listener, AdQualityTimeout timeout, AdInfo adInfo, Object ad) {
        super(reporter, listener, timeout, adInfo, ad, AdFormat.BANNER);
        bindAd(ad, adInfo, null);
    }

    @Override
    public void attachAd(Object ad, AdInfo adInfo) {
        adapter = new FacebookBannerAdData(ad, adInfo);
    }

    @Override
    public void attach(Object ad) {
        // The WebView inside the banner is watched, and the URLs found in the banner are checked.
        if (ad instanceof View) {
            adStateManager.attachView((View) ad);
        }
        UrlScanner.scanAsyncWithLimit(ad, 20, adStateManager::sendEntries);
    }

    @Override
    public void detach(Object ad) {
    }

    @Override
    public void pause() {
        adapter.pause();
    }
}
