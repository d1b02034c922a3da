package com.example.network;

import android.net.ConnectivityManager;
import android.os.Handler;

/** The data line worker. */
public class DataLineService extends WorkerThread {
	public DataLineService(Handler uiHandler, ConnectivityManager connectivityManager) {
		super("数据线路");
	}

	public Handler getHandler() {
		return workHandler;
	}
}
