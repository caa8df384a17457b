// Stand-in for the com.zalnomex.core gif-host client (not served by any registry): only the members this project calls.
package com.zalnomex.core;

import android.content.Context;

public final class GfyCoreInitializationBuilder {
    final Context context;
    final ZalnomexApplicationInfo applicationInfo;

    public GfyCoreInitializationBuilder(Context context, ZalnomexApplicationInfo applicationInfo) {
        this.context = context;
        this.applicationInfo = applicationInfo;
    }
}
