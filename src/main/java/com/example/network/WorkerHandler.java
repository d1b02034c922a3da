/*
 * The base for every worker's handler; subclasses pass codes they don't handle up to it. 1003 only
 * logs the start, and 1004 quits the looper, which lets WorkerThread.run return and log the
 * thread's end.
 */
package com.example.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/** A worker's handler: 1003 starts it, 1004 ends its thread. */
class WorkerHandler extends Handler {
	final WorkerThread owner;

	WorkerHandler(WorkerThread owner, Looper looper) {
		super(looper);
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1003:
			Log.i("ProcessLog", "启动" + owner.name + "线程");
			break;
		case 1004:
			owner.looper.quit();
			break;
		default:
			break;
		}
	}
}
