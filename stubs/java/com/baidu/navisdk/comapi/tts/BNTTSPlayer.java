/*
 * Stand-in for the navigation SDK's text-to-speech player, which is not to be had here: it makes
 * no sound, logs each text it is given and keeps the last one.
 */
package com.baidu.navisdk.comapi.tts;

import android.util.Log;

public class BNTTSPlayer {
	public static volatile String lastText;

	public static int playTTSText(String text, int type) {
		lastText = text;
		Log.i("TTS", text);
		return 0;
	}

	public static int getTTSState() {
		return 0;
	}
}
