/*
 * Shows one in-feed ad slot as a FrameLayout whose single child is either a rendered native ad
 * template or a banner AdManagerAdView. The constructor injects dependencies, parses the remote
 * ads config into an AdData for the placement (or a fallback), and inflates the native template
 * for its ad type. loadAd hands that AdData, a native-ad listener, an event AdListener, a
 * banner-view listener and the handler to BlendAdManager. The native and banner listeners each
 * destroy the ad they replace and install the new one as the only child. The paused flag kept in
 * AdData is shared state: pause, resume, the load callbacks and the banner listener all read it to
 * decide whether to pause new views, set isCachedAdRequest and schedule a delayed reload.
 */
package com.inmobi.blend.ads.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;

import com.mibefen.sdk.engine.AdResult;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.MibeFen;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.inmobi.blend.ads.AdConfigFiles;
import com.inmobi.blend.ads.BlendAdManager;
import com.inmobi.blend.ads.R;
import com.inmobi.blend.ads.cache.BlendAdsViewCacheImpl;
import com.inmobi.blend.ads.di.BlendAdsComponent;
import com.inmobi.blend.ads.firebase.InitFirebaseRemoteConfig;
import com.inmobi.blend.ads.model.AdData;
import com.inmobi.blend.ads.model.AdsConfigModel;
import com.inmobi.blend.ads.model.InFeedAdsModel;
import com.inmobi.blend.ads.utils.BlendAdUtils;
import com.inmobi.blend.ads.utils.Diagnostics;
import com.inmobi.blend.ads.utils.EventLog;
import com.inmobi.blend.ads.utils.GsonUtils;

import java.util.HashMap;

import javax.inject.Inject;

public class BlendNativeBannerAdViewInternal extends FrameLayout {

    private static final String TAG = "BlendPublisherAdView";
    /**
     * Milliseconds. Used when the placement has no config entry or a refresh interval of zero or
     * less, and as the delay before resume reloads a cached request.
     */
    private static final int DEFAULT_REFRESH_INTERVAL = 15000;//15 sec
    /**
     * Passed into AdData at construction and written back into its retry count on every loadAd
     * call.
     */
    private static final int MAX_AD_RETRIES = 3;
    /**
     * The injected fields are filled only in init, and only when the application context or the
     * given context implements BlendAdsComponent. init reads configInitializer right after
     * injecting, so one of the two contexts must provide the component.
     */
    @Inject
    BlendAdUtils blendAdUtils;

    @Inject
    BlendAdManager blendAdManager;

    @Inject
    BlendAdManager.CustomTargetingListener customTargetingListener;

    @Inject
    BlendAdsViewCacheImpl adsViewCache;

    @Inject
    InitFirebaseRemoteConfig configInitializer;

    @Inject
    EventLog eventLog;


    private final Context context;
    /**
     * Inflated once in init for the ad type and reused for every native ad rendered in this slot.
     */
    private NativeAdView unifiedNativeAdView;//holds the raw native ad view
    private AdData adData;//holds the ad meta-data
    /**
     * Created without an explicit Looper, so it posts to the thread that constructs this view.
     * removeCallbacksAndMessages(null) in resume and destroy drops everything pending on it.
     */
    private Handler mHandler = new Handler();//handler for main thread
    private AdManagerAdView adView; //raw adView
    /**
     * Set to true when a request starts, not when it succeeds. It blocks repeat calls to loadAd
     * and loadAndPause. Only the delayed reload scheduled in resume clears it.
     */
    private boolean isAdLoaded = false;
    /**
     * Records whether the slot was paused at the last failure or impression callback. resume
     * schedules a reload only when this is true.
     */
    private boolean isCachedAdRequest; //for cached ad request

    /**
     * Looked up only for the "smart" layout and the default layouts. populateUnifiedNativeAdView
     * uses it, and that method runs only for types other than "medium" and "fullscreen".
     */
    private CardView mediaCardView;

    private String adPlacementName;
    private String fallbackAdType;

    /**
     * The latest native ad. It is destroyed when a newer one arrives and in destroy.
     */
    private NativeAd nativeInfeedAd;

    /**
     * Defaults to true and is overwritten whenever the config parses. It decides whether banner
     * views are registered with MibeFen and whether native ads go through
     * MibeFen.shouldBlockNativeAd before rendering.
     */
    private boolean isGeoEdgeEnabled = true;


    private InFeedAdsModel inFeedAdsModel;

    /**
     * For creating infeed BlendPublisherAd Objects
     *
     * @param context
     * @param adPlacementName placementName of the dfp ad configured in firebase remote config
     * @param fallbackAdType
     */
    public BlendNativeBannerAdViewInternal(Context context, String adPlacementName, String fallbackAdType) {
        super(context);
        this.context = context;
        this.adPlacementName = adPlacementName;
        this.fallbackAdType = fallbackAdType;
        // Must run after the fields above are assigned, because init reads adPlacementName and
        // fallbackAdType.
        init();
    }


    private void init() {
        Context appContext = context.getApplicationContext();
        // The application context is checked first, so its component wins when both contexts
        // implement BlendAdsComponent.
        if (appContext instanceof BlendAdsComponent) {
            ((BlendAdsComponent) appContext).inject(this);
        }else if(context instanceof BlendAdsComponent){
            ((BlendAdsComponent) context).inject(this);

        }
        AdData adData;
        // The ads config is stored as a JSON string. Gson returns null for a null string, which
        // leaves adsConfigModel null and sends init down the fallback branch.
        String adConfigJson = configInitializer.getValue(AdConfigFiles.getAdsConfigKey(), String.class);
        AdsConfigModel adsConfigModel = GsonUtils.getInstance().getGson().fromJson(adConfigJson, AdsConfigModel.class);

        if (adsConfigModel != null) {
            // The placement name is lowercased before lookup, so config keys must be lowercase to
            // match. For example, "Home_Feed" finds the entry "home_feed".
            inFeedAdsModel = adsConfigModel.getInfeed_ads().get(adPlacementName.toLowerCase());
            isGeoEdgeEnabled = adsConfigModel.getGeoedgeEnabled();
            Diagnostics.d("GEOEDGE_LOG", "GeoEdge Enabled = "+isGeoEdgeEnabled);
        }

        // With no config entry, the slot uses the cached fallback placement for fallbackAdType,
        // muting on, the 15000 ms refresh, no backup placement and a 5000 ms retry interval. It
        // also reports AD_NO_RC_ERROR with the placement name.
        if (inFeedAdsModel == null) {
            String fallbackPlacementId = adsViewCache.getFallbackPlacement(fallbackAdType);
            adData = new AdData(fallbackPlacementId, fallbackAdType, true, DEFAULT_REFRESH_INTERVAL, MAX_AD_RETRIES, null, 5000L);
            HashMap<String, String> eventParams = new HashMap<>();
            eventParams.put("placement_name", adPlacementName);
            eventLog.trackEvent("AD_NO_RC_ERROR", eventParams);
        } else {
            // A configured interval of 30000 is kept, while 0 or a negative value becomes 15000.
            long refreshInterval = inFeedAdsModel.getRefresh_interval();
            String backupPlacementId = null;
            // The backup placement is keyed by the entry's ad type, not by placement name.
            if (adsConfigModel != null) {
                backupPlacementId = adsConfigModel.getBackupPlacementId(inFeedAdsModel.getAds_type());
            }
            adData = new AdData(inFeedAdsModel.getPlacement_id(), inFeedAdsModel.getAds_type(), inFeedAdsModel.isIs_mute_enabled(), refreshInterval > 0 ? refreshInterval : DEFAULT_REFRESH_INTERVAL, MAX_AD_RETRIES, backupPlacementId, inFeedAdsModel.getRetryInterval());

        }
        this.adData = adData;
        // Runs last because the layout choice depends on adData's ad type.
        inflateNativeAdView();
    }

    private void inflateNativeAdView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // "small" and any unrecognised type fall into the default branch. There the cache's
        // left-hand flag chooses between the two small templates.
        switch (adData.getAdType()) {
            case "smart":
                unifiedNativeAdView = (NativeAdView) inflater.inflate(R.layout.native_ad_small_layout, null);
                mediaCardView = (CardView) unifiedNativeAdView.findViewById(R.id.card_media);
                break;
            case "medium":
                unifiedNativeAdView = (NativeAdView) inflater.inflate(R.layout.infeed_ad_medium_layout, null);
                break;
            case "fullscreen":
                unifiedNativeAdView = (NativeAdView) inflater.inflate(R.layout.infeed_fullscreen_ad_layout, null);
                break;
            default:
                if (adsViewCache != null && adsViewCache.getLeftHandView()) {
                    unifiedNativeAdView = (NativeAdView) inflater.inflate(R.layout.infeed_ad_small_layout_left, null);
                } else {
                    unifiedNativeAdView = (NativeAdView) inflater.inflate(R.layout.infeed_ad_small_layout, null);
                }
                mediaCardView = (CardView) unifiedNativeAdView.findViewById(R.id.card_media);
        }


        // Registering the asset views lets the native ad view tie clicks and impressions to them.
        // Both populate methods cast and dereference these views, so every template must contain
        // these ids.
        unifiedNativeAdView.setHeadlineView(unifiedNativeAdView.findViewById(R.id.ad_headline));
        unifiedNativeAdView.setBodyView(unifiedNativeAdView.findViewById(R.id.ad_body));
        unifiedNativeAdView.setCallToActionView(unifiedNativeAdView.findViewById(R.id.ad_call_to_action));
        unifiedNativeAdView.setIconView(unifiedNativeAdView.findViewById(R.id.ad_app_icon));
        unifiedNativeAdView.setMediaView((com.google.android.gms.ads.nativead.MediaView) unifiedNativeAdView.findViewById(R.id.ad_media));


    }

    /***
     * Update the placement name of the ad item
     *
     * @param newPlacementName new  placement name of the ad item
     */
    public void updatePlacementName(String newPlacementName) {
        // Only inFeedAdsModel and the name used in logs and event params change here. adData,
        // which supplies the placement id and ad type for loading and events, keeps the values
        // built in init.
        String adConfigJson = configInitializer.getValue(AdConfigFiles.getAdsConfigKey(), String.class);
        AdsConfigModel adsConfigModel = GsonUtils.getInstance().getGson().fromJson(adConfigJson, AdsConfigModel.class);
        inFeedAdsModel = adsConfigModel != null ? adsConfigModel.getInfeed_ads().get(newPlacementName.toLowerCase()) : null;
        adPlacementName = newPlacementName;
    }

    /**
     * Pauses the ad view
     */
    public void pause() {
        // Repeated calls return early, so the banner view is paused at most once per pause cycle.
        if (adData.isPaused()) return;
        adData.setPaused(true);//handles multiple calls to pause
        // adView stays null until a banner has arrived through getAdViewLoadedListener.
        if (adView != null) adView.pause();
        Diagnostics.d(TAG, adPlacementName + " pause Called() :: " + adData.isPaused());
    }

    /**
     * Resumes the ad view and schedules a reload for cached ad requests
     */
    public void resume() {
        // resume does nothing unless the slot is currently paused, which makes repeated calls
        // harmless.
        if (adData.isPaused()) {
            adData.setPaused(false);//handles multiple calls to resume
            if (adView != null) adView.resume();
            // Clearing the handler first means repeated pause/resume cycles leave only one reload
            // pending. With a 15000 ms refresh interval, the reload runs 15 s after the latest
            // resume.
            if (isCachedAdRequest) {
                mHandler.removeCallbacksAndMessages(null);//clear existing handler callbacks
                mHandler.postDelayed(() -> {
                    // Clearing the flag lets the reload pass loadAd's already-loaded guard.
                    isAdLoaded = false;
                    loadAd();
                }, adData.getRefreshInterval());

            }
            Diagnostics.d(TAG, adPlacementName + " resume Called() :: " + adData.isPaused());
        }
    }

    /**
     * Removes all pending messages and destroys ad objects
     */
    public void destroy() {
        // Pending reloads are cancelled first so none can start a request after the ads are
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        if (nativeInfeedAd != null) nativeInfeedAd.destroy();
        if (adView != null) adView.destroy();
        if (getChildCount() > 0) removeAllViews();
        // The slot also detaches itself, so the caller does not need to remove it from its parent.
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        Diagnostics.d(TAG, adPlacementName + " destroy Called() ");
    }

    /**
     * Called when we need to load the raw ad without exposing to UI
     */
    public void loadAndPause() {
        // loadAd marks the request as started synchronously, and pause then sets the shared paused
        // flag before any callback runs. A banner arriving later is paused on arrival, and an
        // impression or failure marks the request as cached, which arms resume's delayed reload.
        if (isAdLoaded) return;
        loadAd();
        pause();

    }

    /**
     * Basic ad callbacks
     *
     * @returns AdListener
     */
    private AdListener getAdListener() {
        // Each callback tracks a named event with placement params, and most also send an
        // ELRIRIO_LOG event keyed by the event name and placement id.
        return new AdListener() {

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Diagnostics.d(TAG, adPlacementName + " onAdClosed() :: " + isCachedAdRequest);
                eventLog.trackEvent("ELRIRIO_LOG", getAdEventElririoParams("AD_CLOSED"));
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Diagnostics.d(TAG, adPlacementName + " onAdLoaded() :: " + isCachedAdRequest);
                eventLog.trackEvent("AD_LOADED", getAdEventParams());
                eventLog.trackEvent("ELRIRIO_LOG", getAdEventElririoParams("AD_LOADED"));
            }

            @Override
            public void onAdFailedToLoad(LoadAdError i) {
                super.onAdFailedToLoad(i);

                Diagnostics.d(TAG, "onAdFailedToLoad() :: " + i + " for placement ::" + adPlacementName);
                HashMap<String, String> eventParams = getAdEventParams();
                // The failure code is the error object's string form, not just its numeric code.
                eventParams.put("failure_code", String.valueOf(i));
                eventLog.trackEvent("AD_FAILED", eventParams);

                // A failure while paused counts as a cached request, so the next resume schedules
                // a fresh load.
                if (adData.isPaused())
                    isCachedAdRequest = true;
                else
                    isCachedAdRequest = false;
                eventLog.trackEvent("ELRIRIO_LOG", getAdEventElririoParams("AD_FAILED_TO_lOAD"));
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                // Same rule as for failures: an impression recorded while paused marks the request
                // as cached.
                if (adData.isPaused())
                    isCachedAdRequest = true;
                else
                    isCachedAdRequest = false;

                Diagnostics.d(TAG, adPlacementName + " onAdImpression() :: " + isCachedAdRequest);
                eventLog.trackEvent("AD_IMPRESSION", getAdEventParams());
                eventLog.trackEvent("ELRIRIO_LOG", getAdEventElririoParams("AD_IMPRESSION"));
            }

            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
                super.onAdClicked();
                Diagnostics.d(TAG, "onAdClicked() :: ");
                eventLog.trackEvent("AD_CLICKED", getAdEventParams());
                eventLog.trackEvent("ELRIRIO_LOG", getAdEventElririoParams("AD_CLICKED"));
            }
        };
    }





    public OnAdManagerAdViewLoadedListener getAdViewLoadedListener() {
        // A new banner replaces the current one: the old view is unregistered from MibeFen and
        // destroyed first, so only one banner view is ever held or monitored.
        return adView -> {
            Diagnostics.d(TAG, "Loaded publisher ad view for placement " + adPlacementName);
            if (this.adView != null) {
                MibeFen.removeBannerView(this.adView);
                this.adView.destroy();
                this.adView = null;
            }

            // A null arrival still clears and destroys the previous banner, which leaves the slot
            // without a banner view.
            if (adView != null) {
                try {
                    this.adView = adView;
                    Diagnostics.d(TAG, "AdResponseInfo: "+adView.getResponseInfo());

                    // When the flag is on, the new view is registered with MibeFen. The block
                    // callback only logs the ad unit id and does not remove or hide the view.
                    if(isGeoEdgeEnabled) {

                        MibeFen.addBannerViewFromAdLoader(AdSdk.GAM, this.adView, (webViewClientWrapper, adUnitId, adFormat, blockReasons) -> {

                            Diagnostics.d("GEOEDGE_LOG", "Blocked \u274C , AdUnitId : "+adUnitId);

                        });
                    }


                    // The new view becomes the slot's child. Then, if the slot is paused (for
                    // example through loadAndPause), the view is paused immediately.
                    updateAdItem(adView);

                    //handling cached ad condition
                    if (adData.isPaused())
                            this.adView.pause();
                } catch (Exception e) {
                    // Failures are only logged. this.adView may already hold the new view even if
                    // it was never added.
                    Diagnostics.e(TAG, "Exception while adding rendering adView: " + e);
                }
            }
        };
    }



    public NativeAd.OnNativeAdLoadedListener getNativeAdLoadedListener() {
        return nativeAdDfp -> {
            Log.d("TESTINGLOGS", "getNativeAdLoadedListener: "+nativeAdDfp.getResponseInfo().getResponseExtras());
            Diagnostics.d(TAG, "Loaded native ad view for placement " + adPlacementName);
            // The previous native ad is destroyed before the reference is replaced, and its view is
            // taken out of the container. If GeoEdge then blocks the new ad, nothing is rendered
            // for it.
            if (nativeInfeedAd != null) {
                nativeInfeedAd.destroy();
                if (unifiedNativeAdView != null && unifiedNativeAdView.getParent() == this) removeView(unifiedNativeAdView);
            }
            // The reference is replaced before the null check, so a null arrival leaves no native
            // ad held.
            nativeInfeedAd = nativeAdDfp;
            if (nativeInfeedAd != null) {
                try {
                    Diagnostics.d(TAG, "AdResponseInfo: "+nativeInfeedAd.getResponseInfo());
                    if (isGeoEdgeEnabled) {
                        // Only a VERIFIED result is rendered. For BLOCKED or any other state
                        // nothing is drawn, and because the previous view was already removed, the
                        // slot stays empty.
                        AdResult adResult = MibeFen.shouldBlockNativeAd(AdSdk.GAM, nativeInfeedAd);
                        switch (adResult.getAdStateResult()) {
                            case VERIFIED:
                                //Update display area
                                Diagnostics.d("GEOEDGE_LOG", "GeoEdge Verified ✅ ");
                                renderInfeedNativeAd(nativeInfeedAd);
                                break;
                            case BLOCKED:
                                Diagnostics.d("GEOEDGE_LOG", "GeoEdge Blocked ❌ ");
                                break;
                        }
                    }else{
                        // With the flag off, every non-null native ad is rendered without a check.
                        renderInfeedNativeAd(nativeInfeedAd);
                    }
                } catch (Exception e) {
                    Diagnostics.e(TAG, "Exception while adding rendering adView: " + e);
                }
            }
        };
    }

    /**
     * Public calls this to load the ad into AdView
     */
    public void loadAd() {
        //returning if ad is already loaded
        if (!blendAdUtils.isAdsEnable() || isAdLoaded) return;
        // Set before the request so that loadAndPause's pause and any repeat calls see a request
        // in progress.
        isAdLoaded = true;
        // Each new request starts with the full retry budget of 3.
        adData.setRetryCount(MAX_AD_RETRIES);

        AdListener adListener = getAdListener();
        OnAdManagerAdViewLoadedListener adViewLoadedListener = getAdViewLoadedListener();

        // The same handler that resume and destroy clear is passed along with the three listeners.
        blendAdManager.loadNativeAds(adData, getNativeAdLoadedListener(), adListener, adViewLoadedListener, mHandler);
    }

    /**
     * Common parameters for IB events
     *
     * @return parameters needed to be sent along with the event
     */
    private HashMap<String, String> getAdEventParams() {
        // These are the common params for the named ad events. The placement id comes from adData,
        // so it reflects init's choice even after updatePlacementName.
        HashMap<String, String> eventParams = new HashMap<>();
        eventParams.put("placement_id", adData.getPlacementId());
        eventParams.put("placement_name", adPlacementName);
        return eventParams;

    }

    /**
     * Params for the ELRIRIO_LOG events: the event name passed in plus the placement id.
     */
    private HashMap<String, String> getAdEventElririoParams(String adEvent) {
        HashMap<String, String> eventParams = new HashMap<>();
        eventParams.put("ELRIRIO_EVENT", adEvent);
        eventParams.put("ELRIRIO_AD_UNIT", adData.getPlacementId());

        return eventParams;

    }


    /**
     * Populates the native ad view for the ad type and attaches it to this container
     *
     * @param nativeAd latest loaded native ad to be rendered
     */
    private void renderInfeedNativeAd(NativeAd nativeAd) {

        // A null ad leaves the current children untouched.
        if(nativeAd == null) {
            return;
        }

        // Removes any banner or earlier native view so the template ends up as the only child.
        if (getChildCount() > 0) {
            removeAllViews();
        }

        // "medium" and "fullscreen" use the MREC population, which never touches mediaCardView.
        // All other types use the small population that needs it.
        switch (adData.getAdType()) {
            case "medium":
            case "fullscreen":
                populateUnifiedNativeMrecAdView(unifiedNativeAdView, nativeAd);
                break;
            default:
                populateUnifiedNativeAdView(unifiedNativeAdView, nativeAd);
        }

        // addView throws if the view already has a parent, so the template is detached from
        // wherever it was.
        if (unifiedNativeAdView.getParent() != null)
            ((ViewGroup) unifiedNativeAdView.getParent()).removeView(unifiedNativeAdView);

        // Visibility and theme are applied before the template is attached.
        adjustAdLayout();
        attachAdView(unifiedNativeAdView);

    }


    public void populateUnifiedNativeAdView(NativeAdView adView, NativeAd nativeAd) {
            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
            // The small layout shows either the main image or the icon. With a main image, the
            // media view is shown and the icon hidden. Otherwise the icon is shown if present, and
            // the media card and view are hidden.
            MediaContent mediaContent = nativeAd.getMediaContent();
            if (mediaContent != null && mediaContent.getMainImage() != null) {
                Drawable drawable = mediaContent.getMainImage();
                if (drawable instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    if (bitmapDrawable.getBitmap() != null) {
                        // The bitmap is resized to exactly the small-image dimensions, ignoring
                        // its aspect ratio. Filtering is off, so pixels are sampled without
                        // smoothing.
                        Bitmap scaled = Bitmap.createScaledBitmap(bitmapDrawable.getBitmap(), getResources().getDimensionPixelSize(R.dimen.ads_small_image_width), getResources().getDimensionPixelSize(R.dimen.ads_small_image_height), false);
                        mediaContent.setMainImage(new BitmapDrawable(getResources(), scaled));
                        adView.getMediaView().setImageScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                }
                // Media content is set whenever a main image exists, even when it is not a
                // BitmapDrawable and was not rescaled.
                adView.getMediaView().setMediaContent(nativeAd.getMediaContent());
                mediaCardView.setVisibility(View.VISIBLE);
                adView.getMediaView().setVisibility(View.VISIBLE);
                adView.getIconView().setVisibility(View.GONE);
            } else {
                if (nativeAd.getIcon() == null) {
                    adView.getIconView().setVisibility(View.GONE);
                } else {
                    ((ImageView) adView.getIconView()).setImageDrawable(
                            nativeAd.getIcon().getDrawable());
                    adView.getIconView().setVisibility(View.VISIBLE);
                }
                mediaCardView.setVisibility(View.GONE);
                adView.getMediaView().setVisibility(View.GONE);
            }
            if (nativeAd.getBody() == null) {
                // INVISIBLE rather than GONE keeps the body's space, so the layout keeps its size
                // when the text is missing.
                adView.getBodyView().setVisibility(View.INVISIBLE);
            } else {
                adView.getBodyView().setVisibility(View.VISIBLE);
                ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
            }

            if (nativeAd.getCallToAction() == null) {
                adView.getCallToActionView().setVisibility(View.INVISIBLE);
            } else {
                adView.getCallToActionView().setVisibility(View.VISIBLE);
                ((Button) adView.getCallToActionView()).setText(
                        nativeAd.getCallToAction());
            }
            // The ad is attached after its assets are filled in.
            adView.setNativeAd(nativeAd);
    }

    /**
     * For TYPE of 'MREC'
     *
     * @param adView
     * @param nativeAd
     */
    public void populateUnifiedNativeMrecAdView(NativeAdView adView, NativeAd nativeAd) {
            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

            // The MREC layout always shows the media view, whether or not the ad has a main image.
            adView.getMediaView().setMediaContent(nativeAd.getMediaContent());
            adView.getMediaView().setImageScaleType(ImageView.ScaleType.CENTER_CROP);

            if (nativeAd.getBody() == null) {
                adView.getBodyView().setVisibility(View.INVISIBLE);
            } else {
                adView.getBodyView().setVisibility(View.VISIBLE);
                ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
            }

            if (nativeAd.getCallToAction() == null) {
                adView.getCallToActionView().setVisibility(View.INVISIBLE);
            } else {
                adView.getCallToActionView().setVisibility(View.VISIBLE);
                ((Button) adView.getCallToActionView()).setText(
                        nativeAd.getCallToAction());
            }
            // Unlike the small layout, the icon is shown alongside the media whenever the ad
            // provides one.
            if (nativeAd.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(
                        nativeAd.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }

            // As in the small layout, the ad is attached after its assets are filled in.
            adView.setNativeAd(nativeAd);
    }


    /***
     * Update UI according to the theme of the app
     */
    private void updateAdTheme() {
        // Theme 2 gives a black background with white text, theme 1 a dark background with white
        // text, and any other value the light background with black text.
        if (unifiedNativeAdView == null || adsViewCache == null) return;
        int adTheme = adsViewCache.getAppTheme();
        View containerView = unifiedNativeAdView.findViewById(R.id.ad_layout);
        AppCompatTextView titleTv = unifiedNativeAdView.findViewById(R.id.ad_headline);
        AppCompatTextView bodyTv = unifiedNativeAdView.findViewById(R.id.ad_body);
        AppCompatTextView adsSponserTv = unifiedNativeAdView.findViewById(R.id.ads_sponser);

        // The light colours are the defaults, which also covers theme values other than 1 and 2.
        int bgColor = getResources().getColor(R.color.bg_native_ad_light);
        int textColor = getResources().getColor(R.color.native_ad_text_black);
        int descColor = getResources().getColor(R.color.native_ad_desc_black);

        if (adTheme == 2) {
            bgColor = getResources().getColor(R.color.bg_native_ad_black);
            textColor = getResources().getColor(R.color.native_ad_text_white);
            descColor = getResources().getColor(R.color.native_desc_text_white);

        } else if (adTheme == 1) {
            bgColor = getResources().getColor(R.color.bg_native_ad_dark);
            textColor = getResources().getColor(R.color.native_ad_text_white);
            descColor = getResources().getColor(R.color.native_desc_text_white);

        }
        // Each view is null-checked because not every template contains all of these ids.
        if (containerView != null)
            containerView.setBackgroundColor(bgColor);
        if (titleTv != null) {
            titleTv.setTextColor(textColor);
            // The typefaces are loaded from the app's assets on every theme update.
            titleTv.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf"));
        }
        if (bodyTv != null) {
            bodyTv.setTextColor(descColor);
            bodyTv.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf"));

        }
        if (adsSponserTv != null)
            adsSponserTv.setTextColor(descColor);
    }

    private void adjustAdLayout() {
        if (unifiedNativeAdView == null || adsViewCache == null) return;

        // The placeholder is shown or hidden from the cached flag, and only in templates that
        // contain it.
        boolean votingAreaShow = adsViewCache.getVotingAreaShow();
        View votePlaceholderView = unifiedNativeAdView.findViewById(R.id.vote_area_placeholder);
        if (votePlaceholderView != null) {
            if (votingAreaShow) {
                votePlaceholderView.setVisibility(View.VISIBLE);
            } else {
                votePlaceholderView.setVisibility(View.GONE);
            }
        }
        updateAdTheme();

    }

    /**
     * Does nothing for a null view, so the previous children remain.
     */
    private void updateAdItem(AdManagerAdView adView) {
        if (adView == null) return;

        if (getChildCount() > 0) {
            removeAllViews();
        }

        // The banner is detached from any previous parent before it is re-added.
        if (adView.getParent() != null)
            ((ViewGroup) adView.getParent()).removeView(adView);

        // Only "small" and "medium" banners get a wrapper layout. Other types, or a failure inside
        // the helper, fall back to adding the view directly.
        if (handleInfeedBannerAd(adView)) return;

        addView(adView);

    }

    /**
     * Returns true only when the banner was wrapped and added. Any other type, or an exception
     * while inflating or adding, returns false.
     */
    private boolean handleInfeedBannerAd(AdManagerAdView adView) {
        String adType = adData.getAdType();
        try {
            ViewGroup adviewParent;

            if (adType.equals("small")) {
                 adviewParent = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.infeed_banner_ad_layout, null);
                 // The background follows the same theme mapping as the native template.
                 adviewParent.setBackgroundColor(getBannerBackgroundColor());
                 adviewParent.addView(adView);
                 addView(adviewParent);
                 return true;
            } else if (adType.equals("medium")) {
                adviewParent = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.infeed_mrec_ad_layout, null);
                // The medium wrapper hosts the banner in its inner mrec_ad_layout group rather
                // than at its root.
                ViewGroup mrecAdParent = adviewParent.findViewById(R.id.mrec_ad_layout);
                mrecAdParent.addView(adView);
                addView(adviewParent);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while adding infeed banner ad");
        }
        return false;
    }

    /**
     * Theme 2 maps to black, theme 1 to dark, and any other value to the light background.
     */
    private int getBannerBackgroundColor() {
        int adTheme = adsViewCache.getAppTheme();
        int bgColor = getResources().getColor(R.color.bg_native_ad_light);

        if (adTheme == 2) {
            bgColor = getResources().getColor(R.color.bg_native_ad_black);
        } else if (adTheme == 1) {
            bgColor = getResources().getColor(R.color.bg_native_ad_dark);
        }
        return bgColor;
    }

    private void attachAdView(View adView) {
        try {
            // Errors while adding are logged and not thrown, leaving the slot empty.
            addView(adView);
        } catch (Exception e) {
            Log.d(TAG, "Exception while rendering ad: " + e);
        }
    }

    private RelativeLayout.LayoutParams getViewLayoutParams() {
        // Match-parent size, centred, for use inside a RelativeLayout parent.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        return layoutParams;
    }

}
