package com.example.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.example.util.HttpForm;
import com.google.gson.GsonBuilder;

/** The upload worker: 1140 uploads a finished talk's record (CPTTCDR) to the server as JSON. */
public class DownloadService extends WorkerThread {
	public Handler handler;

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
				String json = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().toJson(msg.obj);
				try {
					HttpForm.post("http://api.navservice.example/NavSrv/ChangeData/UpLoadPTTCDR", json, "application/json");
				} catch (Exception e) {
					Log.i("ProcessLog", "上传对讲记录失败：" + e);
				}
			}
		};
	}
}
