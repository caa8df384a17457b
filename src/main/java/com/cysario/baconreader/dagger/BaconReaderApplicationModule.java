/*
 * Asks Dagger to create an injector subcomponent for MainActivity, reached through the dispatching
 * injector.
 */
package com.cysario.baconreader.dagger;

import com.cysario.baconreader.ui.main.MainActivity;

import dagger.android.ContributesAndroidInjector;

@dagger.Module
abstract class BaconReaderApplicationModule {
    @ContributesAndroidInjector()
    abstract MainActivity testMainActivity();
}
