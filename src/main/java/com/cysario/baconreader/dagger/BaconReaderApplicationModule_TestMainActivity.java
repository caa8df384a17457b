/*
 * Puts MainActivity's injector factory into Dagger's multibound map, keyed by MainActivity.class.
 * A dispatching injector can then find the subcomponent factory by the activity's class and use it
 * to inject that activity.
 */
package com.cysario.baconreader.dagger;

import com.cysario.baconreader.ui.main.MainActivity;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

@dagger.Module(subcomponents = BaconReaderApplicationModule_TestMainActivity.MainActivitySubcomponent.class)
public abstract class BaconReaderApplicationModule_TestMainActivity {
  /**
   * The module cannot be instantiated; it holds only abstract bindings.
   */
  private BaconReaderApplicationModule_TestMainActivity() {}

  @Binds
  @IntoMap
  @ClassKey(MainActivity.class)
  abstract AndroidInjector.Factory<?> bindAndroidInjectorFactory(MainActivitySubcomponent.Factory builder);

  @Subcomponent
  public interface MainActivitySubcomponent extends AndroidInjector<MainActivity> {
    @Subcomponent.Factory
    public interface Factory extends AndroidInjector.Factory<MainActivity> {}
  }
}
