package p.haeg.ads;

import android.view.View;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

/**
 * Verifies AdColony banners inside the given view group.
 */
public class AdColonyAdHolder extends AbstractAdAdapter {

    public final ViewGroup viewGroup;

    public AdColonyAdHolder(AdVerificationReporter reporter, AHListener listener, AdQualityTimeout timeout, AdInfo adInfo, Object ad, ViewGroup viewGroup) {
        super(reporter, listener, timeout, adInfo, ad, AdFormat.BANNER);
        this.viewGroup = viewGroup;
        bindAd(ad, adInfo, null);
    }

    @Override
    public void attachAd(Object ad, AdInfo adInfo) {
        adapter = new AdColonyAdWrapper(ad, viewGroup, adInfo);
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
