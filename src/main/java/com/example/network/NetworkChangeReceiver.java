/*
 * Turns every connectivity broadcast into 1022 on the controller's worker thread, so the check
 * runs there instead of on the main thread that receives broadcasts.
 */
package com.example.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** On a connectivity change the controller checks the network again (1022). */
class NetworkChangeReceiver extends BroadcastReceiver {
	final NetworkController controller;

	NetworkChangeReceiver(NetworkController controller) {
		this.controller = controller;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		controller.workHandler.sendEmptyMessage(1022);
	}
}
