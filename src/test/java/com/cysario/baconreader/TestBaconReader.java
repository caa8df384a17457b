package com.cysario.baconreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import stubserver.StubServer;
import stubstore.PlayStoreBilling;

/**
 * The Application as the host starts it: Android runs the manifest's content providers (WorkManager's initializer)
 * before Application.onCreate, which Robolectric leaves out; the local stand-in server takes the place of the
 * remote services, and PlayStoreBilling that of the phone's Play Store billing service. Named in robolectric.properties.
 */
public class TestBaconReader extends BaconReader {
	@Override
	public void onCreate() {
		StubServer.start();
		// the Play Store's in-app billing service, which the billing library looks up and binds
		ResolveInfo store = new ResolveInfo();
		store.serviceInfo = new ServiceInfo();
		store.serviceInfo.packageName = PlayStoreBilling.PACKAGE;
		store.serviceInfo.name = PlayStoreBilling.class.getName();
		shadowOf(getPackageManager()).addResolveInfoForIntent(new Intent(PlayStoreBilling.BIND).setPackage(PlayStoreBilling.PACKAGE), store);
		shadowOf(this).setComponentNameAndServiceForBindService(
				new ComponentName(PlayStoreBilling.PACKAGE, PlayStoreBilling.class.getName()), new PlayStoreBilling());
		// Robolectric leaves ApplicationInfo.processName null (a device fills in the package name), so WorkManager
		// would take this for a secondary process and never run work in it; name the default process as a device does
		Configuration configuration = new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
		// each test is a new process to the app, so it gets its own WorkManager (initialize would keep the first
		// test's one, which holds that test's context), built as WorkManager.initialize builds it
		WorkManagerImpl.setDelegate(new WorkManagerImpl(this, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
		super.onCreate();
	}
}
