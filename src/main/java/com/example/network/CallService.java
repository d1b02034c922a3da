/*
 * Runs group talks on their own worker thread and holds the state they share: the kind of talk,
 * its current step and its conference. CallServiceHandler changes that state on the worker thread,
 * and every step change goes through setNetworkState or setCircuitState so that the UI handler is
 * told. A call-state listener registered in the constructor feeds the phone's state back as 1044.
 */
package com.example.network;

import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.example.core.ShortcutHolder;
import com.example.entity.ConferenceInfo;
import com.example.net_entity_gson.CPTTCDR;

import java.util.ArrayList;

/**
 * The group talk worker. stage: -1 no talk, 0 a talk over the network (networkState), 1 a talk
 * as a phone call (circuitState). Each state change goes to the UI handler as 1041 (network) or
 * -1041 (circuit).
 */
public class CallService extends WorkerThread {
	/**
	 * The number of the running talk: the conference id as text for a network talk,
	 * AppConfig.pttPhone for a phone-call talk.
	 */
	public static String currentNumber;
	public static DataLineService dataLineService;

	public int stage = -1;
	public int networkState = 0;
	public int circuitState = 0;
	public ConferenceInfo conference = new ConferenceInfo();
	public ConferenceInfo callRecord = new ConferenceInfo();
	public CPTTCDR pttRecord = new CPTTCDR();
	public final ArrayList<String> pendingList = new ArrayList<String>();
	public boolean exitRequested = false;
	/** When the talk button last started a talk. */
	public long lastClickTime = 0;

	final Handler uiHandler;
	final ShortcutHolder shortcutHolder;
	/** NetworkController.netState as 1127 last gave it: 0 while the network answers. */
	int netState = 1;

	public CallService(Handler uiHandler, ShortcutHolder shortcutHolder, TelephonyManager telephonyManager,
			ConnectivityManager connectivityManager) {
		super("对讲");
		this.uiHandler = uiHandler;
		this.shortcutHolder = shortcutHolder;
		telephonyManager.listen(new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String number) {
				// The WorkerThread constructor has already set workHandler, so the listener can
				// queue the state, in arg1, as soon as it fires.
				workHandler.sendMessage(workHandler.obtainMessage(1044, state, 0));
			}
		}, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	Handler newHandler(Looper looper) {
		return new CallServiceHandler(this, looper);
	}

	void setNetworkState(int state) {
		networkState = state;
		uiHandler.sendEmptyMessage(1041);
	}

	void setCircuitState(int state) {
		circuitState = state;
		uiHandler.sendEmptyMessage(-1041);
	}
}
