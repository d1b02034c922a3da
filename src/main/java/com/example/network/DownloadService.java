/*
 * Turns each 1140 record into JSON, queues it and posts the queue oldest first on the worker
 * thread. A failed post stops the loop, keeps that record at the head and schedules one retry, so
 * records are never reordered or skipped.
 */
package com.example.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.example.util.AppConfig;
import com.example.util.HttpForm;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

/**
 * The upload worker: 1140 uploads a finished talk's record (CPTTCDR) to the server as JSON. A record
 * stays until the server has taken it, and is tried again every AppConfig.uploadCdrTimer seconds.
 */
public class DownloadService extends WorkerThread {
	public Handler handler;
	private final ArrayList<String> unsent = new ArrayList<String>();
	private final Runnable retry = new Runnable() {
		@Override
		public void run() {
			upload();
		}
	};

	public DownloadService() {
		super("上传");
		handler = workHandler;
	}

	@Override
	Handler newHandler(Looper looper) {
		return new WorkerHandler(this, looper) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != 1140) {
					super.handleMessage(msg);
					return;
				}
				// The record is serialized on arrival, with dates as yyyy-MM-dd HH:mm:ss, so every
				// retry resends the same text.
				unsent.add(new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().toJson(msg.obj));
				upload();
			}
		};
	}

	private void upload() {
		while (!unsent.isEmpty()) {
			try {
				HttpForm.post("http://api.navservice.example/NavSrv/ChangeData/UpLoadPTTCDR", unsent.get(0), "application/json");
				unsent.remove(0);
			} catch (Exception e) {
				Log.i("ProcessLog", "上传对讲记录失败：" + e);
				// Removing the retry before posting it keeps a single retry pending, however many
				// posts fail.
				workHandler.removeCallbacks(retry);
				workHandler.postDelayed(retry, Math.max(1, AppConfig.uploadCdrTimer) * 1000L);
				return;
			}
		}
	}
}
