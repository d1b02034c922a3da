/*
 * Sets the shared navigation text on its worker thread and passes it on. The boot service's
 * handler gets a bare 1033 when it exists, and the UI handler gets 1032 carrying the text.
 */
package com.example.network;

import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.cj.CBootService;

/** The navigation worker: 1033 with a text makes it the navigation text that the screens show. */
public class NaviService extends WorkerThread {
	public static String naviText = "";
	public static String hintText = "";
	final Handler uiHandler;

	public NaviService(Handler uiHandler, ConnectivityManager connectivityManager) {
		super("导航");
		this.uiHandler = uiHandler;
	}

	@Override
	Handler newHandler(Looper looper) {
		return new WorkerHandler(this, looper) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != 1033) {
					super.handleMessage(msg);
					return;
				}
				naviText = (String) msg.obj;
				// The bare 1033 carries no text, so its receiver has to read naviText itself; it
				// is sent only when the boot service's handler is set.
				if (CBootService.handler != null) CBootService.handler.sendEmptyMessage(1033);
				uiHandler.sendMessage(uiHandler.obtainMessage(1032, naviText));
			}
		};
	}
}
