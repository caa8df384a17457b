/*
 * Builds the three ad helper setups the app uses, fixing each one's placement and options here and
 * passing the billing listener through so callers learn when ads may show.
 */
package com.cysario.baconreader.ads;

import android.app.Activity;

import com.cysario.baconreader.data.LinksetKey;

public class AdFactory {
    /**
     * Targeting key for the subreddit name, used here and when banners are bound in the link list.
     */
    public static final String PARAM_SUBREDDIT      = "subredditname";

    /**
     * The cast relies on the builder's create returning an AdHelperListView.
     */
    public static AdHelperListView getListViewAdHelper(Activity activity, OnBillingReadyListener onBillingReadyListener) {
    	
        String adType      = "square";
        // Item indexes where LinksBaseAdapter inserts banners, as far as the list reaches.
        int[]  positions   = new int[]{6, 13};
        String placementId = "brmrec";
        AdHelperListView scrollAdHelper = (AdHelperListView) new AdHelperListView.Builder(activity)
                .setAdType(adType)
                .setPositions(positions)
                .setPlacementId(placementId)
                .setOnBillingReadyListener(onBillingReadyListener)
                .create();

        return scrollAdHelper;
    }

    public static AdHelperDetailView getBannerAdHelper(Activity activity, OnBillingReadyListener onBillingReadyListener) {

        boolean showBanners =  true;
        boolean showInterstitial = false;
        
        String placementId = "brbanner";
        AdHelperDetailView adHelper = (AdHelperDetailView) new AdHelperDetailView.Builder(activity)
                .setShowBanners(showBanners)
                .setShowInterstitial(showInterstitial)
                .setOnBillingReadyListener(onBillingReadyListener)
                .setPlacementId(placementId)
                .create();

        return adHelper;
    }
    
    public static AdHelperDetailView getDetailAdHelper(Activity activity, 
    												   LinksetKey key, 
    												   boolean inLinkCardMode, 
    												   OnBillingReadyListener onBillingReadyListener) {
        // Card mode switches from banners to interstitials; exactly one of the two is on.
        boolean showBanners    = !inLinkCardMode;
        boolean showInterstitial    = inLinkCardMode;
        String  placementId    = "placement2";
        String  interstitialPlacementId    = "brint";
        
        // Stays null when there is no key or reddit id, and that null is still passed as the
        // targeting value.
        String subredditname = null;
        
        if (key != null && key.redditId != null) 
        	subredditname = key.redditId.getTitle();
        
        AdHelperDetailView adHelper = (AdHelperDetailView) new AdHelperDetailView.Builder(activity)
                .setInsterstitialPlacementId(interstitialPlacementId)
                .addInterstitialTargetParam(PARAM_SUBREDDIT, subredditname)
                .addTargetParam(PARAM_SUBREDDIT, subredditname)
                .setShowBanners(showBanners)
                .setShowInterstitial(showInterstitial)
                .setOnBillingReadyListener(onBillingReadyListener)
                .setPlacementId(placementId)
                .create();

        return adHelper;
    }	
}
