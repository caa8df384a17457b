/*
 * Reports which store distribution this build is and whether Google Play services can be used. Any
 * distribution value that does not start with "Amazon", including null, counts as Google.
 */
package com.cysario.baconreader.utils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.cysario.baconreader.BaconReader;

public class Distribution {

    public static boolean isAmazon() {
        String value = Utils.getDistribution();
        return value != null && value.startsWith("Amazon");
    }

    public static boolean isGoogle() {
        return !Distribution.isAmazon();
    }

	public static boolean isGooglePlayServicesEnabled() {
		// Any result other than SUCCESS, such as missing or outdated services, gives false.
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(BaconReader.getApplication()) == 
				ConnectionResult.SUCCESS;	
	}
}
