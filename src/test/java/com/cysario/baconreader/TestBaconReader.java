package com.cysario.baconreader;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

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
		// Robolectric leaves ApplicationInfo.processName null (a device fills in the package name), so WorkManager
		// would take this for a secondary process and never run work in it; name the default process as a device does
		Configuration configuration = new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
		// each test is a new process to the app, so it gets its own WorkManager (initialize would keep the first
		// test's one, which holds that test's context), built as WorkManager.initialize builds it
		WorkManagerImpl.setDelegate(new WorkManagerImpl(this, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
		super.onCreate();
	}
}
