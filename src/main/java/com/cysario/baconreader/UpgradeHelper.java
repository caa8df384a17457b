/*
 * Removes files, preference files and preference keys listed by name, but only when
 * Preferences.clearDataCache returns true. It clears three private directories, then three named
 * XML files in either preference folder, then a list of keys from the app's own preferences.
 */
package com.cysario.baconreader;

import android.content.Context;

import com.cysario.baconreader.utils.FileUtils;

import java.io.File;

public class UpgradeHelper 
{

	public static void clearAppDataCache(Context context)
	{
		if(!Preferences.clearDataCache())
			return;
		
		String[] dirs = new String[]{"adm_assets", "admarvel_crashes", "webview"};
		
		for(int i=0; i< dirs.length; i++)
		{
			// getDir with mode 0, MODE_PRIVATE, returns the app_-prefixed directory and creates it
			// if it is missing, before it is deleted.
			File dir = context.getDir(dirs[i], 0);
			
			FileUtils.deleteDir(dir);
		}
		
		String[] prefsDirs = new String[]{"shared_prefs", "shared_preferences"};
		
		// The parent of the files directory is the app's data directory, which holds the
		// preference folders.
		File dir = context.getFilesDir().getParentFile();
		
		for(String dirname : prefsDirs)
		{
			File prefDir = new File(dir, dirname);
			
			if(!prefDir.exists() || !prefDir.isDirectory())
				continue;
			
			String[] prefs = new String[]{"adm_viewport", "ads_manager_preferences", "WebViewChromiumPrefs"};
			
			for(int i=0; i< prefs.length; i++)
			{
				String filename = prefs[i] + ".xml";				
				File pref = new File(prefDir, filename);
				
				// Only existing, writable files are deleted, and the result of delete is ignored.
				if(pref.exists() && pref.canWrite())
					pref.delete();
			}
		}
		
		String[] keysRemoved = new String[]{"brbanner-banner", "all-placement-ids", "placement2-banner", "MssRegPlus1Year",
				"last-adconfig-update", "MssRegPlus1Month", "ads-cardinal", "ads-product-version",
				"brint-interstitial", "ads-adcounter", "brbanner6-banner", "ads-product-name", "ads-lastrequest",
				"ads-scounter", "ads_close_button", "ads_enabled", "ads_refresh_rate", "android-guid",
				"brmrec-square", "ola_id", "placement2-banner"
		};
		
		for(String key: keysRemoved)
			Preferences.getEditor().remove(key).commit();
	}
}
