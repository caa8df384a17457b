/*
 * Lets a context that implements it fill the injected fields of both banner view classes when they
 * are constructed.
 */
package com.inmobi.blend.ads.di;

import com.inmobi.blend.ads.ui.BlendNativeBannerAdView;
import com.inmobi.blend.ads.ui.BlendNativeBannerAdViewInternal;

public interface BlendAdsComponent {
 void inject(BlendNativeBannerAdView blendNativeBannerAdView);
 void inject (BlendNativeBannerAdViewInternal blendNativeBannerAdViewInternal);


}
