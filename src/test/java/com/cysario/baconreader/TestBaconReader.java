package com.cysario.baconreader;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import stubserver.StubServer;

/**
 * The Application as the host starts it: Android runs the manifest's content providers (WorkManager's initializer)
 * before Application.onCreate, which Robolectric leaves out; the local stand-in server takes the place of the
 * remote services. Named in robolectric.properties.
 */
public class TestBaconReader extends BaconReader {
	@Override
	public void onCreate() {
		StubServer.start();
		try {
			WorkManager.initialize(this, new Configuration.Builder().build());
		} catch (IllegalStateException alreadyInitialized) {
			// a later test in the same sandbox: the host initializes it once per process
		}
		super.onCreate();
	}
}
