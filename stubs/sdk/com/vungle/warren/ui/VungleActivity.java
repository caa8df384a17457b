// Stand-in for the Vungle SDK 6 (not served by any registry): only the members this project calls.
package com.vungle.warren.ui;

import android.app.Activity;

public class VungleActivity extends Activity {
}
