/*
 * Robolectric tests of the app's calls: the assistant and service-centre buttons, hanging up from
 * either screen, and a remote dial request with its countdown and its wait behind a navigation
 * countdown. Each test builds a new device with AppHost.device and launches the app for some
 * seconds of its clock. It then taps controls or sends handler messages, and checks the started
 * intents, dialStatus, drawables, overlays and the log.
 */
package com.example.pmyihangcj;

import static com.example.pmyihangcj.AppHost.drawableOf;
import static com.example.pmyihangcj.AppHost.overlay;
import static com.example.pmyihangcj.AppHost.run;
import static com.example.pmyihangcj.AppHost.started;
import static com.example.pmyihangcj.AppHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import com.baidu.navisdk.comapi.tts.BNTTSPlayer;
import com.example.entity.DialRequest;
import com.example.entity.NavRequest;
import com.example.network.CallController;
import com.example.network.CallService;
import com.example.store.LogStore;
import com.example.util.AppConfig;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * In these tests dialStatus reads 0 when idle, 1 while calling the service centre, 2 for an
 * assistant call, 3 after a ringing call is ended and 5 during a remote dial countdown. Log types
 * 100, 101 and 102 mark service-centre, remote and assistant calls.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
	@Test
	public void assistantCallDialsTheAssistantAndBringsTheAppBack() throws Exception {
		// register uses the imsi that device has just set, so it must follow device.
		AppHost.device(true);
		AppHost.register("13900000002");
		AppHost.launch(6000);
		tap(overlay(R.id.logo));
		// Half a second of app time lets the tapped call go out before its intent is read.
		run(500);
		Intent call = started(Intent.ACTION_CALL);
		assertEquals("tel:13900000002", call.getDataString());
		assertEquals(102, LogStore.list().get(0).type);
		assertEquals(2, CMainActivity.callController.dialStatus);
		assertEquals(R.drawable.main_activity_logo_hangon, drawableOf(CMainActivity.logoView));
		assertEquals(R.drawable.main_activity_logo_hangon, drawableOf((ImageView) overlay(R.id.logo)));
		// Within ten seconds the app has started its main activity again over the call.
		run(10000);
		assertNotNull(started(CMainActivity.class.getName()));
	}

	@Test
	public void assistantCallWithoutAnAssistantAsksToSetOne() throws Exception {
		AppHost.device(true);
		AppHost.launch(6000);
		// The click is made directly, with no tap and no run, so the toast is checked just as the
		// click leaves it.
		CMainActivity.logoView.performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("该按键是<助理电话>按键"));
		assertNull(started(Intent.ACTION_CALL));
	}

	@Test
	public void assistantCallAndTalkBeforeTheStartUpMadeTheirWorkersAskForASim() throws Exception {
		AppHost.device(true);
		AppHost.register("13900000002");
		AppHost.launch(6000);
		CallController calls = CMainActivity.callController;
		CallService talks = CMainActivity.callService;
		int shown = AppHost.toasts().size();
		// With the controller null, as before start-up, each click shows NO_SIM even though a SIM
		// is present.
		CMainActivity.callController = null;
		tap(overlay(R.id.logo));
		CMainActivity.logoView.performClick();
		CMainActivity.callController = calls;
		CMainActivity.callService = null;
		tap(overlay(R.id.LinearLayout_Main_Talkback));
		CMainActivity.instance.findViewById(R.id.LinearLayout_Main_Talkback).performClick();
		CMainActivity.callService = talks;
		// Two controls, each clicked on both the overlay and the main screen, give exactly four
		// NO_SIM toasts after the count taken earlier.
		assertEquals(Collections.nCopies(4, MainClickListener.NO_SIM), AppHost.toasts().subList(shown, AppHost.toasts().size()));
		assertNull(started(Intent.ACTION_CALL));
	}

	@Test
	public void serviceCentreCallShowsTheDialoutOverlayUntilCancelledOrEnded() throws Exception {
		AppHost.device(true);
		AppHost.launch(6000);
		tap(overlay(R.id.CMainActivity_BT_Dialout));
		run(500);
		assertEquals("tel:4008001234", started(Intent.ACTION_CALL).getDataString());
		assertEquals(100, LogStore.list().get(0).type);
		assertEquals(1, CMainActivity.callController.dialStatus);
		assertEquals(View.VISIBLE, CMainActivity.ringView.getVisibility());
		assertEquals(View.VISIBLE, overlay(R.id.LinearLayout_Main_Dialout_Speaking).getVisibility());
		assertTrue(CMainActivity.dialoutView.isAttachedToWindow());
		// Cancelling is followed by 2.5 s of app time before the overlay and its background are
		// checked as removed.
		CMainActivity.cancelButton.performClick();
		run(2500);
		assertEquals(0, CMainActivity.callController.dialStatus);
		assertEquals(View.GONE, CMainActivity.ringView.getVisibility());
		assertFalse(CMainActivity.dialoutView.isAttachedToWindow());
		assertFalse(CMainActivity.blackBackground.isAttachedToWindow());

		tap(overlay(R.id.CMainActivity_BT_Dialout)); // the other side ends this one
		run(500);
		TelephonyManager tm = (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);
		// Each call-state change gets 100 ms of app time, so the app sees off-hook before idle.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		run(100);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		run(100);
		assertEquals(View.GONE, CMainActivity.ringView.getVisibility());
		assertFalse(CMainActivity.dialoutView.isAttachedToWindow());
		assertFalse(CMainActivity.blackBackground.isAttachedToWindow());
	}

	@Test
	public void serviceCentreCallNeedsASim() throws Exception {
		AppHost.device(false);
		AppHost.launch(20000);
		tap(overlay(R.id.CMainActivity_BT_Dialout));
		assertEquals(MainClickListener.NO_SIM, ShadowToast.getTextOfLatestToast());
		assertNull(started(Intent.ACTION_CALL));
	}

	@Test
	public void hangUpFromTheOverlayAndTheMainScreen() throws Exception {
		AppHost.device(true);
		AppHost.launch(6000);
		TelephonyManager tm = (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		run(100);
		ImageView myInfo = overlay(R.id.myinfo);
		assertEquals(R.drawable.main_hangoff, drawableOf(myInfo));
		tap(myInfo); // ringing: ends the call
		assertEquals(3, CMainActivity.callController.dialStatus);
		assertEquals(R.drawable.main_hangon, drawableOf(myInfo));
		tap(myInfo); // state 3: hang up through the call controller
		run(100);
		assertEquals(0, CMainActivity.callController.dialStatus);
		assertEquals(R.drawable.myinfo, drawableOf(myInfo));

		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		run(100);
		assertEquals(View.VISIBLE, CMainActivity.hangView.getVisibility());
		CMainActivity.hangView.performClick();
		run(100);
		assertEquals(0, CMainActivity.callController.dialStatus);
		assertEquals(View.GONE, CMainActivity.hangView.getVisibility());
	}

	@Test
	public void remoteDialRequestCountsDownThenDials() throws Exception {
		AppHost.device(true);
		AppHost.launch(6000);
		DialRequest request = new DialRequest();
		request.name = "张三";
		request.number = "13700000000";
		// The request reaches the controller as message 1007 on its own work handler, not through
		// a tap.
		CMainActivity.callController.getWorkHandler()
				.sendMessage(CMainActivity.callController.getWorkHandler().obtainMessage(1007, request));
		run(100);
		// After 100 ms the countdown has begun: status 5, the spoken announcement and a dialog are
		// all present.
		assertEquals(5, CMainActivity.callController.dialStatus);
		assertTrue(BNTTSPlayer.lastText.startsWith("收到新代拨电话；被叫名称:张三;被叫号码：13700000000"));
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		// COUNTDOWN_START counts seconds here, so this runs the full countdown before the dial is
		// expected.
		run(AppConfig.COUNTDOWN_START * 1000);
		assertEquals("tel:13700000000", started(Intent.ACTION_CALL).getDataString());
		assertEquals(101, LogStore.list().get(0).type);
	}

	@Test
	public void remoteDialRequestWaitsForANavigationCountdownAndCanBeCancelled() throws Exception {
		AppHost.device(true);
		AppHost.launch(6000);
		NavRequest nav = new NavRequest();
		nav.destination = "天安门";
		// The navigation request goes to the main handler first, with COUNTDOWN_START as arg1, so
		// its countdown holds the dialog when the dial request arrives.
		CMainActivity.handler.sendMessage(CMainActivity.handler.obtainMessage(1001, AppConfig.COUNTDOWN_START, 0, nav));
		DialRequest request = new DialRequest();
		request.name = "张三";
		request.number = "13700000000";
		CMainActivity.callController.getWorkHandler()
				.sendMessage(CMainActivity.callController.getWorkHandler().obtainMessage(1007, request));
		run(3000);
		// After 3 s the newest dialog is still the navigation's, because the dial request is
		// waiting.
		AlertDialog navDialog = ShadowAlertDialog.getLatestAlertDialog();
		navDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// RETRY_DELAY, taken as milliseconds, gives the waiting dial request time to try again and
		// show its own dialog.
		run(AppConfig.RETRY_DELAY);
		AlertDialog dialDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialDialog != navDialog && dialDialog.isShowing());
		dialDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// A full countdown after cancelling shows that neither the call nor the navigator starts,
		// and that dialStatus is back at 0.
		run(AppConfig.COUNTDOWN_START * 1000);
		assertEquals(0, CMainActivity.callController.dialStatus);
		assertNull(started(Intent.ACTION_CALL));
		assertNull(started(CNavigatorActivity.class.getName()));
	}
}
