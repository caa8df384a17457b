// Stand-in for the com.zalnomex.core gif-host client (not served by any registry): only the members this project calls.
package com.zalnomex.core;

public final class GfyCoreInitializer {
    private GfyCoreInitializer() {}

    public static void initialize(GfyCoreInitializationBuilder builder) {
        GfyCore.applicationInfo = builder.applicationInfo;
    }
}
