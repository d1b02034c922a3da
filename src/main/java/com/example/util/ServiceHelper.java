/*
 * Only logs the version and channel it is given, and keeps no state.
 */
package com.example.util;

import android.util.Log;

/** Reports the version and channel that the main screen starts with. */
public class ServiceHelper {
	public static void updateStatus(String version, String channel) {
		Log.i("ProcessLog", "版本：" + version + " 渠道：" + channel);
	}
}
