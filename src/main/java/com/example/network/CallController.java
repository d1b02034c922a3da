/*
 * Runs a low-priority worker thread with its own Looper and hands out a CallHandler bound to that
 * Looper, so call requests posted to getWorkHandler() run off the UI thread. The constructor
 * starts the thread, blocks on lock until run() has published looper, and only then builds
 * workHandler; it also registers a CallStateListener for call state changes. CallHandler reads and
 * writes callState, dialing, dialStatus, audioManager and uiHandler directly as shared package
 * state.
 */
package com.example.network;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.example.pmyihangcj.CMainActivity;

public class CallController implements Runnable{
	
	public static String activityName="";


		Looper looper;
        private final Object lock = new Object();
		private TelephonyManager telephonyManager;
		private CallStateListener phoneListener;
		AudioManager audioManager = null;
		Handler uiHandler;
		boolean dialing = false;
		Handler workHandler;
		int callState;
		public int dialStatus = 0;
		public CallController(Handler uiHandler, TelephonyManager telephonyManager,AudioManager audioManager) {
			this.uiHandler = uiHandler;
			this.telephonyManager = telephonyManager;
			phoneListener = new CallStateListener(this);
			this.telephonyManager.listen(phoneListener,
					PhoneStateListener.LISTEN_CALL_STATE);
			this.audioManager=audioManager;
			Thread workThread = new Thread(this);
			workThread.setPriority(Thread.MIN_PRIORITY);
			workThread.start();
			// Waits until run() has set looper, because a CallHandler built before then would get
			// a null Looper; an interrupt is ignored and the wait resumes.
			synchronized (lock) {
				while (looper==null)
				{
					try {
						lock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			workHandler = new CallHandler(this, looper);
		}
		
		public Handler getWorkHandler() {
			return workHandler;
		}
		
		/**
		 * 返回当前Activity
		 */
		public String getActivityName() {
			if (CMainActivity.instance!=null){
			ActivityManager am = (ActivityManager)CMainActivity.instance.getSystemService(CMainActivity.ACTIVITY_SERVICE);
			ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
			return cn.getClassName();
			}else return "";
		}
		
		
		@Override
		public void run() {
			// Prepares this thread's Looper and publishes it under lock before notifying the
			// waiting constructor; Looper.loop() then blocks until message 1004 quits it.
			synchronized (lock) {
				 Looper.prepare();
				looper=Looper.myLooper();
				lock.notifyAll();
			}
            Looper.loop();
			Log.i("ProcessLog", "结束秘书线程");
		}

}
