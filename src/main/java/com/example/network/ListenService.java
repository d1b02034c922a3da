/*
 * A worker with only the base handler's start and stop; getUiHandler returns the screenHandler
 * field.
 */
package com.example.network;

import android.os.Handler;

/** The listen worker; getUiHandler is the screen that listens to it, null while none does. */
public class ListenService extends WorkerThread {
	private Handler screenHandler;

	public ListenService(Handler uiHandler) {
		super("监听");
	}

	public Handler getUiHandler() {
		return screenHandler;
	}
}
