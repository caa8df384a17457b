package com.inmobi.blend.ads.vungle;

import android.content.Context;

import com.inmobi.blend.ads.firebase.InitFirebaseRemoteConfig;
import com.inmobi.blend.ads.utils.BlendAdUtils;
import com.inmobi.blend.ads.utils.Diagnostics;
import com.inmobi.blend.ads.utils.EventLog;
import com.vungle.warren.Vungle;

/**
 * Prepares Vungle, which serves through Ad Manager mediation: before any ad loads, it passes the
 * user's CCPA choice on to the Vungle SDK.
 */
public class VungleManager {
    private static final String TAG = "VungleManager";
    private final Context context;
    private final BlendAdUtils prefUtils;

    public VungleManager(Context context, InitFirebaseRemoteConfig configInitializer, BlendAdUtils prefUtils, EventLog eventLog) {
        this.context = context;
        this.prefUtils = prefUtils;
    }

    public void initVungle() {
        if (!prefUtils.isAdsEnable(context)) {
            return;
        }
        boolean optOut = prefUtils.isCCPAFlagOPTOUT();
        Vungle.updateCCPAStatus(optOut ? Vungle.Consent.OPTED_OUT : Vungle.Consent.OPTED_IN);
        Diagnostics.d(TAG, "Vungle CCPA opt-out=" + optOut);
    }
}
