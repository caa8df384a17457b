/*
 * Single callback for fragments that can reload their content.
 */
package com.cysario.baconreader;

public interface ReloadingFragment {

    void onReload();

}
