/*
 * Receives a broadcast and takes no action on it.
 */
package com.belranex.lwp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OSLWWallChange extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
	}
}
