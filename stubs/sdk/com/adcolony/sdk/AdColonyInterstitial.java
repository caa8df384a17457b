// Stand-in for the AdColony SDK 4 (not served by any registry): only the members this project calls.
package com.adcolony.sdk;

public class AdColonyInterstitial {
}
