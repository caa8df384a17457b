/*
 * Base for front-page screens. When ads are shown, it receives its ad view cache by injection and
 * builds the cache before the rest of creation. It keeps the cache in step with pause, resume and
 * destroy and with the theme, left-hand and vote-area settings. It hands its injected dispatching
 * injector to Android's injection lookup.
 */
package com.cysario.baconreader;

import android.os.Bundle;

import com.inmobi.blend.ads.cache.BlendAdsViewCacheImpl;
import com.cysario.baconreader.ads.baconads.AdHelper;

import dagger.android.AndroidInjection;
import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.HasAndroidInjector;

import javax.inject.Inject;

public class BaseFrontPage extends ToolbarActivity implements HasAndroidInjector {

    @Inject
    DispatchingAndroidInjector<Object> androidInjector;

    @Inject
    BlendAdsViewCacheImpl blendAdsCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection and cache building come before super.onCreate, so the in-feed ad positions are
        // set before ToolbarActivity's creation code runs.
        if (AdHelper.showAds(this)) {
            AndroidInjection.inject(this);
            blendAdsCache.buildCache();
            AdHelper.setAdPositions(blendAdsCache.getInfeedAdPositions());
        }
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onPause() {
        // blendAdsCache stays null when ads are off, which is why it is checked for null here, in
        // onResume and in onDestroy.
        if (blendAdsCache != null) {
            blendAdsCache.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (blendAdsCache != null) {
            blendAdsCache.setAppTheme(BaseFrontPage.getThemeValue());
            blendAdsCache.setLeftHandView(Preferences.getLeftHandedMode());
            boolean votingAreaVisibility = Preferences.getShowVoteArea();
            blendAdsCache.setVotingAreaShow(votingAreaVisibility);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (blendAdsCache != null) {
            blendAdsCache.destroy();
        }
        super.onDestroy();
    }

    @Override
    public AndroidInjector<Object> androidInjector() {
        return androidInjector;
    }

    // Theme value passed to the ad cache: 3 black, 1 dark, 0 light
    public static int getThemeValue() {
        // Black is checked first, so it wins if both theme flags are set.
        return Preferences.isThemeBlack()
                ? 3
                : Preferences.isThemeDark()
                ? 1
                : 0;
    }
}
