/*
 * Fallback proxy that never shows an ad. Inline requests report onAdRequestFailed(-1, null),
 * interstitial requests report onInterstitialLoadFailed(-1, null), display always returns false,
 * and there is no proxied view.
 */
package com.cysario.adlib;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

class ProxyUnknown extends BaseAdProxy {
  @Override
  protected String TAG() {
    return "ProxyUnknown";
  }

  ProxyUnknown(@NonNull Context context, @NonNull AdPlacement adPlacement, AdView adView) {
    super(context, adPlacement, adView);
  }

  @Override
  public View getProxiedView() {
    // A null view gives the host nothing to attach.
    return null;
  }

  @Override
  public void invalidate() {
  }

  @Override
  void onPreRequest(RequestData requestData) {
  }

  @Override
  void onRequestAd(final RequestData requestData) {
    onAdRequestFailed(-1, null);
  }

  ProxyUnknown(@NonNull Activity activity, @NonNull AdPlacement adPlacement) {
    super(activity, adPlacement);
  }

  @Override
  void onRequestInterstitial(@NonNull Activity activity, @NonNull RequestData requestData) {
    onInterstitialLoadFailed(-1, null);
  }

  @Override
  boolean onDisplayInterstitial(@NonNull Activity activity) {
    return false;
  }
}
