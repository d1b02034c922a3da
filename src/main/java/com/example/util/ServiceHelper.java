package com.example.util;

import android.util.Log;

/** Keeps the version and channel that the main screen starts with. */
public class ServiceHelper {
	public static String versionName = "";
	public static String channelName = "";

	public static void updateStatus(String version, String channel) {
		versionName = version;
		channelName = channel;
		Log.i("ProcessLog", "版本：" + version + " 渠道：" + channel);
	}
}
