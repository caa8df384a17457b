/*
 * Declares providers for a context, preference utilities built from a passed context, a custom
 * targeting listener and an event reporter.
 */
package com.inmobi.blend.ads.di;

import android.content.Context;

import com.inmobi.blend.ads.BlendAdManager;
import com.inmobi.blend.ads.utils.AdEventReporter;
import com.inmobi.blend.ads.utils.BlendAdUtils;

public interface BlendAdsModule {

    BlendAdUtils providePrefUtils(Context context);

    Context provideContext();

    BlendAdManager.CustomTargetingListener provideTargetListener();

    AdEventReporter provideEventReporters();
}
