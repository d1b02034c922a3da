/*
 * Moves the talk state machine on the talk worker's thread. 1040 either starts a talk, over the
 * network when the last 1127 reported 0 and as a phone call otherwise, or ends the running talk
 * according to its stage. 1042 then steps the new talk forward every STEP_DELAY ms until it rests,
 * and 1044 moves a phone-call talk with the phone's call state.
 */
package com.example.network;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.example.pmyihangcj.CMainActivity;
import com.example.util.AppConfig;
import com.example.util.AppUtils;

/** The talk worker's handler: 1040 starts or ends a talk, 1042 takes its next step. */
class CallServiceHandler extends WorkerHandler {
	/** Milliseconds between the steps of a talk being set up. */
	static final int STEP_DELAY = 500;
	final CallService service;

	CallServiceHandler(CallService service, Looper looper) {
		super(service, looper);
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1127: // network state: 0 while the network answers
			service.netState = msg.arg1;
			break;
		case 1040: // the talk button
			switch (service.stage) {
			case -1:
				service.conference.id = AppConfig.activeConferId;
				service.conference.creatorId = AppConfig.userId;
				if (service.netState == 0) {
					service.stage = 0;
					CallService.currentNumber = String.valueOf(service.conference.id);
					service.setNetworkState(6);
					// The UI handler gets 1073 ten seconds after any network start; nothing here
					// ever removes it.
					service.uiHandler.sendEmptyMessageDelayed(1073, 10000);
				} else {
					service.stage = 1;
					CallService.currentNumber = AppConfig.pttPhone;
					service.setCircuitState(14);
					// The ACTION_CALL intent is started on the UI handler's thread, with NEW_TASK
					// because it goes through the application context rather than an activity.
					service.uiHandler.post(new Runnable() {
						@Override
						public void run() {
							Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + AppConfig.pttPhone));
							call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							CMainActivity.instance.getApplicationContext().startActivity(call);
						}
					});
				}
				sendEmptyMessageDelayed(1042, STEP_DELAY);
				break;
			case 0:
				service.shortcutHolder.line.hangup();
				service.setNetworkState(0);
				break;
			case 1:
				AppUtils.endCall();
				service.setCircuitState(15);
				break;
			}
			break;
		case 1042: // next step: network 6, 8, 1; circuit 14, 13, 11 (10 comes with the answer)
			// A network start runs 6 (on 1040), then 8 once the SIP call is placed, then 1 on the
			// next step only if the line is active. If the line is not active then, no further
			// 1042 is queued and the talk stays at 8.
			if (service.stage == 0 && service.networkState == 6) {
				service.shortcutHolder.line.makeCall("sip:" + service.conference.id + "@" + AppConfig.secureSrvIp);
				service.setNetworkState(8);
				sendEmptyMessageDelayed(1042, STEP_DELAY);
			} else if (service.stage == 0 && service.networkState == 8 && service.shortcutHolder.line.isActive()) {
				service.setNetworkState(1);
			} else if (service.stage == 1 && service.circuitState == 14) {
				service.setCircuitState(13);
				sendEmptyMessageDelayed(1042, STEP_DELAY);
			} else if (service.stage == 1 && service.circuitState == 13) {
				service.setCircuitState(11);
			}
			break;
		case 1044: // the phone's call state
			// Only a phone-call talk between 10 and 14 reacts, so a call outside a talk, or one
			// already at 15, changes nothing.
			if (service.stage != 1 || service.circuitState < 10 || service.circuitState > 14) break;
			if (msg.arg1 == TelephonyManager.CALL_STATE_OFFHOOK) service.setCircuitState(10);
			else if (msg.arg1 == TelephonyManager.CALL_STATE_IDLE) service.setCircuitState(15);
			break;
		default:
			super.handleMessage(msg);
			break;
		}
	}
}
