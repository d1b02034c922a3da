/*
 * The constructor starts a minimum-priority thread, waits under a lock for the thread's Looper,
 * then builds the handler. newHandler therefore runs inside the super call, before subclass fields
 * are set, so handlers may read those fields only when they handle messages.
 */
package com.example.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * A worker as CallController is one: a thread with its own Looper, and a handler on it that
 * newHandler makes. The constructor returns once the handler exists.
 */
abstract class WorkerThread implements Runnable {
	private final Object lock = new Object();
	final String name;
	Looper looper;
	Handler workHandler;

	WorkerThread(String name) {
		this.name = name;
		Thread workThread = new Thread(this, name);
		workThread.setPriority(Thread.MIN_PRIORITY);
		workThread.start();
		synchronized (lock) {
			// The loop waits until looper is set, whatever woke it; an interrupt is ignored and
			// the wait goes on.
			while (looper == null) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		workHandler = newHandler(looper);
	}

	Handler newHandler(Looper looper) {
		return new WorkerHandler(this, looper);
	}

	public Handler getWorkHandler() {
		return workHandler;
	}

	@Override
	public void run() {
		synchronized (lock) {
			Looper.prepare();
			looper = Looper.myLooper();
			lock.notifyAll();
		}
		Looper.loop();
		Log.i("ProcessLog", "结束" + name + "线程");
	}
}
