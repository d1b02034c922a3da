/*
 * Receives and stores short messages, both on the worker thread. On 1003 the handler registers an
 * SMS_RECEIVED receiver that runs on this handler and turns each broadcast into one ShortMessage,
 * sent back as 1010. Handling 1010 stores the message and sends the UI handler 1010 with
 * MusicStore.count() as its object.
 */
package com.example.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsMessage;

import com.example.core.ShortcutHolder;
import com.example.model.ShortMessage;
import com.example.store.MusicStore;

import java.util.Date;

/**
 * The short message worker. Once started (1003) it receives the phone's short messages; its
 * handler keeps each one (1010) in MusicStore and tells the main screen how many are unread.
 */
public class SmsService extends WorkerThread {
	final Handler uiHandler;
	final Context context;

	public SmsService(Handler uiHandler, ShortcutHolder shortcutHolder, PackageManager packageManager,
			LocationManager locationManager, ConnectivityManager connectivityManager, Context context) {
		super("简讯");
		this.uiHandler = uiHandler;
		this.context = context;
	}

	@Override
	Handler newHandler(Looper looper) {
		return new WorkerHandler(this, looper) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1003) {
					// Passing this handler as the scheduler makes onReceive run on the worker
					// thread, not the main one.
					context.registerReceiver(new BroadcastReceiver() {
						@Override
						public void onReceive(Context c, Intent intent) {
							// one broadcast is one message: a long message's parts come together, in order
							ShortMessage message = null;
							for (Object pdu : (Object[]) intent.getExtras().get("pdus")) {
								SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu, intent.getStringExtra("format"));
								// Sender and time come from the first part only; later parts just
								// append their bodies, so parts "Hel" and "lo" give "Hello".
								if (message == null) {
									message = new ShortMessage();
									message.sender = sms.getOriginatingAddress();
									message.text = "";
									message.time = new Date(sms.getTimestampMillis());
								}
								message.text += sms.getMessageBody();
							}
							// A broadcast with an empty pdus array yields no message.
							if (message != null) sendMessage(obtainMessage(1010, message));
						}
					}, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"), null, this);
				} else if (msg.what == 1010) {
					MusicStore.add((ShortMessage) msg.obj);
					uiHandler.sendMessage(uiHandler.obtainMessage(1010, MusicStore.count()));
					// Returns before the base handler, which has nothing to do for 1010.
					return;
				}
				super.handleMessage(msg);
			}
		};
	}
}
