/*
 * Robolectric tests of the overlay's talk button. The talk goes over the network while AppHost's
 * server is up, falls back to a phone call when it is down, and is refused by a series of guards.
 * Each test sets the device, optionally registers a number with AppHost.register, and launches
 * CMainActivity. It then taps overlay views and advances the simulated clock with run. The checks
 * read CMainActivity.callService's stage and states, the latest toast, BNTTSPlayer.lastText and
 * the newest LogStore entry. The phone's side of a call is played by setting TelephonyManager's
 * call state through its shadow.
 */
package com.example.pmyihangcj;

import static com.example.pmyihangcj.AppHost.overlay;
import static com.example.pmyihangcj.AppHost.run;
import static com.example.pmyihangcj.AppHost.started;
import static com.example.pmyihangcj.AppHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.baidu.navisdk.comapi.tts.BNTTSPlayer;
import com.example.store.LogStore;
import com.example.util.AppConfig;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TalkbackTest {
	/**
	 * The shadow of this TelephonyManager lets the tests move the call state between ringing,
	 * off-hook and idle.
	 */
	private static TelephonyManager phone() {
		return (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);
	}

	@Test
	public void talkOverTheNetworkConnectsAndEnds() throws Exception {
		AppHost.device(true);
		AppHost.register("13900000002");
		AppHost.launch(6000);
		View talk = overlay(R.id.LinearLayout_Main_Talkback);
		tap(talk);
		// A dialog shows right after the tap and is expected to be gone once the talk connects.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		run(1500);
		// networkState is expected to be 1 once the network talk is up.
		assertEquals(1, CMainActivity.callService.networkState);
		assertEquals("网络对讲已接通", ShadowToast.getTextOfLatestToast());
		assertEquals("对讲开始", BNTTSPlayer.lastText);
		assertEquals(301, LogStore.list().get(0).type);
		assertEquals(View.VISIBLE, CMainActivity.callStatusView.getVisibility());
		assertEquals(View.VISIBLE, overlay(R.id.LinearLayout_Main_ShortMessage_Speaking).getVisibility());
		AudioManager audio = CMainActivity.audioManager;
		// Stream 3 is STREAM_MUSIC; its volume is expected at 80% of the maximum, truncated, so a
		// maximum of 15 would give 12.
		assertEquals((int) (audio.getStreamMaxVolume(3) * 0.8), audio.getStreamVolume(3));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		run(5000); // the main screen's 对讲 ends it, on the clock the overlay's press was taken on
		CMainActivity.instance.findViewById(R.id.LinearLayout_Main_Talkback).performClick();
		run(500);
		// Ending gives stage -1 and a newest log entry of type 303, where connecting gave type
		// 301.
		assertEquals(-1, CMainActivity.callService.stage);
		assertEquals(303, LogStore.list().get(0).type);
		assertEquals("对讲结束", ShadowToast.getTextOfLatestToast());
		assertEquals("对讲结束", BNTTSPlayer.lastText);
		assertEquals(View.GONE, CMainActivity.callStatusView.getVisibility());
		assertEquals(View.GONE, overlay(R.id.LinearLayout_Main_ShortMessage_Speaking).getVisibility());
	}

	@Test
	public void talkAsAPhoneCallWhenTheNetworkIsDown() throws Exception {
		AppHost.device(true);
		AppHost.register("13900000002");
		AppHost.launch(6000);
		// The server goes down and 2000 of run time pass before the tap, so the talk falls back to
		// a phone call instead of the network.
		AppHost.serverDown();
		run(2000);
		View talk = overlay(R.id.LinearLayout_Main_Talkback);
		tap(talk);
		run(1500);
		// The fallback starts an ACTION_CALL intent to the number the test expects. circuitState
		// is expected to be 11 while dialling and 10 once the phone is off-hook.
		assertEquals("tel:4008005678", started(Intent.ACTION_CALL).getDataString());
		assertEquals(11, CMainActivity.callService.circuitState);
		AppHost.server(); // the network is back for the owner's reports
		shadowOf(phone()).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		run(100);
		assertEquals(10, CMainActivity.callService.circuitState);
		assertEquals("电话对讲已接通", ShadowToast.getTextOfLatestToast());
		assertEquals(301, LogStore.list().get(0).type);
		// The tick arrives from outside the simulated clock, so the test polls for up to 50 × 100
		// ms (5 s) of wall time for the first record.
		for (int i = 0; i < 50 && AppHost.server.records.isEmpty(); i++)
			Thread.sleep(100);
		// NavServer stores ConferenceTick calls as "tick ConferID=… UserID=…", so this checks
		// conference 5001 and the app's own user id.
		assertEquals("tick ConferID=5001 UserID=" + AppConfig.userId, AppHost.server.records.get(0));

		// With the server down, the record made when the call ends has to wait. The 1100 of run
		// time gives the call more than a second, which the Duration check below relies on.
		AppHost.serverDown(); // the record waits for the server
		run(1100);
		tap(overlay(R.id.myinfo)); // the talk is a phone call: hang up, and the phone goes idle
		shadowOf(phone()).setCallState(TelephonyManager.CALL_STATE_IDLE);
		run(500);
		assertEquals(-1, CMainActivity.callService.stage);
		assertEquals(303, LogStore.list().get(0).type);
		AppHost.server();
		// Two periods of AppConfig.uploadCdrTimer seconds are idled on the main looper, each
		// followed by a second of wall time. Exactly one record is expected afterwards, so the
		// waiting record is sent once and not repeated.
		for (int i = 0; i < 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(AppConfig.uploadCdrTimer));
			Thread.sleep(1000);
		}
		// The list here holds only the call record and not the earlier tick, so the count is taken
		// on the server put in place by the AppHost.server() call above.
		assertEquals(1, AppHost.server.records.size());
		String record = AppHost.server.records.get(0);
		// The record is the raw JSON body posted to UpLoadPTTCDR. Its Duration number is pulled
		// out with a regex and must be at least 1.
		java.util.regex.Matcher duration = java.util.regex.Pattern.compile("\"Duration\":(\\d+)").matcher(record);
		assertTrue(record, record.contains("\"ConferID\":\"5001\"") && duration.find());
		assertTrue(record, Integer.parseInt(duration.group(1)) >= 1);
		// After the upload the conference id is back to 0 and the record's AcceptTime is null.
		assertEquals(0, CMainActivity.callService.conference.id);
		assertNull(CMainActivity.callService.pttRecord.AcceptTime);
	}

	@Test
	public void talkGuardsUserNetworkCallAndRepeatedPresses() throws Exception {
		AppHost.device(true);
		AppHost.launch(6000);
		View talk = overlay(R.id.LinearLayout_Main_Talkback);
		// With no number registered, the user check refuses the press before the network is looked
		// at.
		tap(talk);
		assertEquals("没有检测到用户，请先注册", ShadowToast.getTextOfLatestToast());
		AppHost.serverDown();
		run(2000);
		tap(talk);
		assertEquals("网络不可用，请先连接网络！", ShadowToast.getTextOfLatestToast());

		// The server comes back and the menu's register item registers the device, so the next
		// guards met are the call state and the repeated press.
		AppHost.server();
		run(2000);
		tap(overlay(R.id.menu));
		tap(overlay(R.id.register));
		run(500);
		// A ringing phone counts as a call in progress and refuses the talk.
		shadowOf(phone()).setCallState(TelephonyManager.CALL_STATE_RINGING);
		run(100);
		tap(talk);
		assertEquals("正在通话中，请结束当前通话！", ShadowToast.getTextOfLatestToast());
		shadowOf(phone()).setCallState(TelephonyManager.CALL_STATE_IDLE);
		run(100);
		// Two taps in a row: the second is refused by the repeat guard, and stage is expected to
		// be 0 after both.
		tap(talk);
		tap(talk);
		assertEquals("请不要频繁点击对讲按钮！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, CMainActivity.callService.stage);
	}

	@Test
	public void talkNeedsASim() throws Exception {
		AppHost.device(false);
		AppHost.launch(20000);
		tap(overlay(R.id.LinearLayout_Main_Talkback));
		assertEquals(MainClickListener.NO_SIM, ShadowToast.getTextOfLatestToast());
		// Without a SIM the press is refused with the NO_SIM toast, and stage is -1.
		assertEquals(-1, CMainActivity.callService.stage);
	}
}
