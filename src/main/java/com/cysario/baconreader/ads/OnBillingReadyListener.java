/*
 * Callback that reports whether billing is ready.
 */
package com.cysario.baconreader.ads;

public interface OnBillingReadyListener {
    void onReady(boolean isReady);
}
