/*
 * Posts the current conference's id and the user's id as a form, so the server hears of the
 * conference. Any failure, such as a null call service, is caught and only logged, so an exception
 * never leaves run and ends the Timer.
 */
package com.example.util;

import android.util.Log;

import com.example.pmyihangcj.CMainActivity;

import java.util.TimerTask;

/** Run every 5 s by the conference owner while a talk lasts: tells the server the conference runs. */
public class CallTickTask extends TimerTask {
	@Override
	public void run() {
		try {
			HttpForm form = new HttpForm();
			form.addParam("ConferID", String.valueOf(CMainActivity.callService.conference.id));
			form.addParam("UserID", String.valueOf(AppConfig.userId));
			form.post("http://api.navservice.example/NavSrv/ChangeData/ConferenceTick");
		} catch (Exception e) {
			Log.i("ProcessLog", "对讲心跳：" + e);
		}
	}
}
