// Stand-in for Google Mobile Ads SDK (not served by any registry): only the members this project calls.
package com.google.android.gms.ads.nativead;

import java.util.List;

public interface NativeCustomFormatAd {
    List<String> getAvailableAssetNames();

    CharSequence getText(String assetName);

    NativeAd.Image getImage(String assetName);
}
