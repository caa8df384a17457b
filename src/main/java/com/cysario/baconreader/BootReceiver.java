/*
 * On any broadcast it receives, shows the cake-day notification through CakedayExecutor and then
 * calls CheckMessagesScheduler.schedule to set the message check up again.
 */
package com.cysario.baconreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cysario.baconreader.services.workmanager.CakedayExecutor;
import com.cysario.baconreader.services.workmanager.CheckMessagesScheduler;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent)
	{
		//Show caked notification
		CakedayExecutor cakedayExecutor = new CakedayExecutor(context);
		cakedayExecutor.show();

		// Reschedule check messages after device reboot.
		CheckMessagesScheduler.schedule();
	}
}
