/*
 * A worker thread named for music that, as written here, handles only the base start (1003) and
 * stop (1004) messages.
 */
package com.example.network;

import android.net.ConnectivityManager;
import android.os.Handler;

import com.example.core.ShortcutHolder;

/** The music worker, started after the workers whose handlers it is given. */
public class MusicService extends WorkerThread {
	public MusicService(Handler uiHandler, Handler callHandler, Handler naviHandler, Handler talkHandler,
			Handler smsHandler, Handler listenHandler, Handler networkHandler, ShortcutHolder shortcutHolder,
			ConnectivityManager connectivityManager) {
		super("音乐");
	}
}
