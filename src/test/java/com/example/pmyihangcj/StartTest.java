/*
 * Robolectric tests of start-up, shutdown and the overlay, seen from outside the app. Each test
 * first sets the simulated device with AppHost.device, with or without a SIM. It then launches
 * CMainActivity or takes the boot path and drives the app through taps, touch events and
 * AppHost.run. The checks read static state on CMainActivity and AppConfig, the toasts, the
 * overlay views and the intents started.
 */
package com.example.pmyihangcj;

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

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.example.cj.CBootReceiver;
import com.example.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startReachesTheMainScreenAndTheOverlay() throws Exception {
		AppHost.device(true);
		// With a SIM a budget of 6000 is expected to be enough for AppConfig.ready, the phone
		// number and the attached overlay.
		CMainActivity activity = AppHost.launch(6000);
		assertTrue(AppConfig.ready);
		assertEquals("13800000001", AppConfig.phoneNumber);
		assertEquals(1, CMainActivity.userState);
		assertNotNull(activity.findViewById(R.id.LinearLayout_Main_Talkback));
		assertEquals("欢迎使用一键导航", CMainActivity.marqueeText.getText().toString());
		assertTrue(overlay(R.id.LinearLayout_Main_Talkback).isAttachedToWindow());
		assertTrue(CMainActivity.wakeLock.isHeld());
		// 1800000 ms is 30 minutes; the exit test expects 60000 (one minute) once the app has
		// stopped.
		assertEquals(1800000L, Settings.System.getLong(activity.getContentResolver(), "screen_off_timeout"));
		assertEquals(0, ShadowToast.shownToastCount());
		// the overlay hides while another app is on top
		AppHost.setTopActivity(new android.content.ComponentName("com.android.dialer", "com.android.dialer.Main"));
		run(1500);
		assertFalse(overlay(R.id.logo) != null);
	}

	@Test
	public void startWithoutASimTellsSoAndStillReachesTheMainScreen() throws Exception {
		AppHost.device(false);
		AppHost.launch(20000);
		// Without a SIM the latest toast must be MainClickListener.NO_SIM, yet start-up still
		// completes and the overlay still attaches.
		assertEquals(MainClickListener.NO_SIM, ShadowToast.getTextOfLatestToast());
		assertTrue(AppConfig.ready);
		assertTrue(overlay(R.id.logo).isAttachedToWindow());
	}

	@Test
	public void exitStopsTheOverlayTheWorkersAndTheApp() throws Exception {
		AppHost.device(true);
		CMainActivity activity = AppHost.launch(6000);
		// Exit takes two taps: the overlay's menu button first, then the exit item inside that
		// menu.
		tap(overlay(R.id.menu));
		tap(overlay(R.id.exit));
		run(100);
		assertTrue(activity.isFinishing());
		assertFalse(AppConfig.started);
		assertTrue(shadowOf(AppHost.service).isStoppedBySelf());
		assertFalse(CMainActivity.wakeLock.isHeld());
		assertEquals(60000L, Settings.System.getLong(activity.getContentResolver(), "screen_off_timeout"));
		// The worker threads run outside the simulated clock, so 200 ms of wall time is slept
		// before their liveness is checked.
		Thread.sleep(200);
		assertFalse(CMainActivity.callService.getWorkHandler().getLooper().getThread().isAlive());
		assertFalse(CMainActivity.networkController.getWorkHandler().getLooper().getThread().isAlive());
	}

	@Test
	public void bootStartsTheOverlayWhichLaunchesTheAppLater() throws Exception {
		AppHost.device(true);
		// Boot path: the receiver gets ACTION_BOOT_COMPLETED, and the services it asked for are
		// then started by hand.
		new CBootReceiver().onReceive(AppHost.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppHost.startServices();
		// The launch is expected between 29 s and 30 s of run time: nothing has started after
		// 29000, and a launcher intent has started after a further 1000.
		run(29000);
		assertNull(started(CMainActivity.class.getName()));
		run(1000);
		Intent launch = started(CMainActivity.class.getName());
		assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
	}

	@Test
	public void overlayMovesWithTheFingerAndOpensTheNewsAndTheMenu() throws Exception {
		AppHost.device(true);
		AppHost.launch(6000);
		View logo = overlay(R.id.logo);
		// A press at (10,10) is followed by 25 moves from (100,300) to (124,300) and a release at
		// (124,300).
		AppHost.service.onTouch(logo, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int i = 0; i < 25; i++)
			AppHost.service.onTouch(logo, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100 + i, 300, 0));
		AppHost.service.onTouch(logo, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 124, 300, 0));
		logo.performClick(); // the end of a drag is no click
		SharedPreferences settings = AppHost.app().getSharedPreferences("setting", Context.MODE_PRIVATE);
		// The saved position is the release point less the press point: x is 124 − 10 = 114, and y
		// is 300 − 35 − 10 = 255, with the fixed 35 that the test expects on y.
		assertEquals(124 - 10, settings.getInt("window_main_x", 0));
		assertEquals(300 - 35 - 10, settings.getInt("window_main_y", 0));
		// Because the release ended a drag, the click above must neither start a call nor show the
		// assistant-phone hint toast.
		assertNull(started(Intent.ACTION_CALL));
		assertFalse(ShadowToast.showedToast("该按键是<助理电话>按键。\r\n请先通过微信公众号《一键导航》，菜单操作”一键导航功能 | 我的信息”，设置<助理电话>。"));

		// Tapping the news line attaches a large news view, and tapping that view detaches it
		// again.
		tap(overlay(R.id.tv_main_news));
		View big = overlay(R.id.tv_main_news_big);
		assertTrue(big.isAttachedToWindow());
		tap(big);
		assertFalse(big.isAttachedToWindow());

		// The menu view is looked up before the tap, so the same view's visibility can be checked
		// after the menu opens and after menu_return closes it.
		View menu = overlay(R.id.lnlo_Menu_More);
		tap(overlay(R.id.menu));
		assertEquals(View.VISIBLE, menu.getVisibility());
		tap(overlay(R.id.menu_return));
		assertEquals(View.GONE, menu.getVisibility());
		// The main screen has its own menu icon and more-menu, which are checked apart from the
		// overlay's.
		CMainActivity.menuIcon.performClick();
		assertEquals(View.VISIBLE, CMainActivity.moreMenu.getVisibility());
	}
}
