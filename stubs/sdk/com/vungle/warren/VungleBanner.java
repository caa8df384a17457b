// Stand-in for the Vungle SDK 6 (not served by any registry): only the members this project calls.
package com.vungle.warren;

import android.content.Context;
import android.widget.RelativeLayout;

public class VungleBanner extends RelativeLayout {
    VungleBanner(Context context) {
        super(context);
    }
}
