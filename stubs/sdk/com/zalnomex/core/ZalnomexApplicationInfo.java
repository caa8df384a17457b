// Stand-in for the com.zalnomex.core gif-host client (not served by any registry): only the members this project calls.
package com.zalnomex.core;

public final class ZalnomexApplicationInfo {
    final String clientId;
    final String clientSecret;

    public ZalnomexApplicationInfo(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }
}
