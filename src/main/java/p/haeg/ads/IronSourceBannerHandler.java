/*
 * Banner adapter that hands creative data to an IronSourceBannerAd built from the config, the ad
 * info's SDK and its unit id. It holds the view weakly, returns that view as the view group when
 * it is one, and reports no impression id, price or content. reset detaches the view's hierarchy
 * listener, drops the view and clears the markup and the ad info.
 */
package p.haeg.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class IronSourceBannerHandler implements AdAdapter {

    public final AdInfo adInfo;
    public final IronSourceBannerAd adapter;
    public final WeakReference<Object> viewRef;

    public IronSourceBannerHandler(Object view, AdInfo adInfo, IronSourceBannerConfig config) {
        viewRef = new WeakReference<>(view);
        this.adInfo = adInfo;
        this.adapter = new IronSourceBannerAd(config, adInfo.getSdk(), AdFormat.BANNER, adInfo.getUnitId());
    }

    @Override
    public void load(Object view) {
        // Passes the held weak reference, not the argument, so the adapter loads from the view
        // given at construction.
        adapter.load(viewRef);
    }

    @Override
    public void pause() {
        adapter.reloadAdapter();
    }


    @Override
    public AdPayload getAdPayload() {
        return adapter;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.IRONSOURCE;
    }

    @Override
    public String getAdUnitId() {
        return adInfo.getUnitId();
    }

    @Override
    public Object getView() {
        return viewRef.get();
    }

    @Override
    public String getImpressionId() {
        return null;
    }

    @Override
    public String getResponseId() {
        return adInfo.getResponseId();
    }

    @Override
    public String getCreativeId(Object view) {
        return adapter.getCreativeId();
    }

    @Override
    public Double getPrice() {
        return null;
    }

    @Override
    public ViewGroup getViewGroup() {
        // Null once the view is collected or after reset, and for any view that is not a
        // ViewGroup.
        return viewRef.get() instanceof ViewGroup ? (ViewGroup) viewRef.get() : null;
    }

    @Override
    public BannerSize getBannerSize() {
        return new BannerSize(AdFormat.BANNER);
    }

    @Override
    public AdSdk getAdSdk() {
        return adInfo.getSdk();
    }

    @Override
    public String getContent() {
        return null;
    }

    @Override
    public void reset() {
        if (viewRef.get() != null && viewRef.get() instanceof ViewGroup) {
            ((ViewGroup) viewRef.get()).setOnHierarchyChangeListener(null);
        }
        // The view is dropped whatever its type, so getView returns null afterwards.
        viewRef.clear();
        adapter.clearMarkup();
        adInfo.clearData();
    }


    @Override
    public void setActivity(Activity activity) {

    }

    @Override
    public void markStarted() {

    }
}
