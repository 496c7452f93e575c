/*
 * Asks the running OSLWService, if there is one, to update usage whenever this receiver gets a
 * broadcast.
 */
package com.belranex.lwp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OSLWShutdown extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		OSLWService svc = OSLWService.getInstance();
		if (svc != null)
			svc.updateUsage();
	}
}
