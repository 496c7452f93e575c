/*
 * Every broadcast delivered here, whatever its action, only marks OSLWService for reload.
 */
package com.belranex.lwp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OSLWReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// スクリーン調整
		OSLWService.setReload();
	}

}
