/*
 * Logs and starts CBootService with the boolean extra IsBootStart set to true, using the receiving
 * context, on every broadcast it receives.
 */
package com.example.cj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent broadcast) {
		Log.i("ProcessLog", "CBootReceiver---onReceive");
		Intent intent = new Intent();
		intent.setClass(context, CBootService.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("IsBootStart", true);
		context.startService(intent);
	}
}
