// Stand-in for the ironSource SDK 7 (not served by any registry): only the members this project calls.
package com.ironsource.sdk.controller;

import android.app.Activity;

public class ControllerActivity extends Activity {
}
