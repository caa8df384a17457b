package com.inmobi.blend.ads.utils;

import android.content.Context;

/**
 * The app's ad settings as the ads library reads them: whether ads are shown and whether the user
 * opted out of data sale under CCPA. The app supplies the implementation.
 */
public interface BlendAdUtils {
    boolean isCCPAFlagOPTOUT();

    boolean isAdsEnable();

    boolean isAdsEnable(Context context);
}
