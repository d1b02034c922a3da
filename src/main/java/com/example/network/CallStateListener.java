/*
 * Keeps the controller's callState, dialStatus and dialing flag in step with each phone call-state
 * change.
 */
package com.example.network;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Moves the controller's dial status with the phone's call state, and tells the screens (1080); a call
 * that ends also takes down the dial-out overlays (1045).
 */
class CallStateListener extends PhoneStateListener {
	final CallController controller;

	CallStateListener(CallController controller) {
		this.controller = controller;
	}

	@Override
	public void onCallStateChanged(int state, String number) {
		int before = controller.callState;
		controller.callState = state;
		if (state == TelephonyManager.CALL_STATE_RINGING) {
			controller.dialStatus = 4;
		} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
			// While the app's own dial is under way (dialing), going off-hook leaves dialStatus as
			// the dialler set it.
			if (!controller.dialing) controller.dialStatus = 3;
		} else if (before != TelephonyManager.CALL_STATE_IDLE) {
			controller.dialStatus = 0;
			controller.dialing = false;
			controller.uiHandler.sendEmptyMessage(1045);
		} else {
			return;
		}
		controller.uiHandler.sendEmptyMessage(1080);
	}
}
