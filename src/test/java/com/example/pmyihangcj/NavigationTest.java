/*
 * Robolectric tests of navigation in the main activity. request posts message 1001 with a
 * NavRequest and COUNTDOWN_START as arg1; the app speaks a prompt through BNTTSPlayer and shows a
 * countdown dialog, then starts CNavigatorActivity, shows the route in the overlay news and
 * marquee, and adds the destination to HistoryStore. Other tests cover a dial countdown (1034)
 * that holds a navigation request back, the navigate button gated by userState, offline maps, and
 * the navigator coming back after a call. The tests read and set CMainActivity's static state
 * (naviState, userState) directly, so their order of steps matters.
 */
package com.example.pmyihangcj;

import static com.example.pmyihangcj.AppHost.overlay;
import static com.example.pmyihangcj.AppHost.run;
import static com.example.pmyihangcj.AppHost.started;
import static com.example.pmyihangcj.AppHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.navisdk.comapi.tts.BNTTSPlayer;
import com.example.entity.DialRequest;
import com.example.entity.NavRequest;
import com.example.model.HistoryEntry;
import com.example.network.NaviService;
import com.example.store.HistoryStore;
import com.example.util.AppConfig;
import com.example.util.NaviState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	/**
	 * routeMode 1 is the mode that the prompt asserted at 336 names.
	 */
	private static void request(String destination, String via) {
		NavRequest request = new NavRequest();
		request.destination = destination;
		request.via = via;
		request.routeMode = 1;
		CMainActivity.handler.sendMessage(CMainActivity.handler.obtainMessage(1001, AppConfig.COUNTDOWN_START, 0, request));
	}

	@Test
	public void navigationRequestCountsDownThenNavigates() throws Exception {
		AppHost.device(true);
		AppHost.launch(6000);
		request("天安门", "西单");
		// run(0) handles the message without letting time pass, so only the prompt and dialog
		// exist yet.
		run(0);
		assertEquals("收到新目的地：天安门;途经:西单,导航方式：高速优先;是否进行导航。", BNTTSPlayer.lastText);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		run(2000);
		// Two seconds in, the message ends in (8), consistent with COUNTDOWN_START being 10 and
		// one tick a second: 10 - 2 = 8.
		assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().endsWith("(8)秒"));
		// Running the full length again makes sure the countdown has ended.
		run(AppConfig.COUNTDOWN_START * 1000);
		Intent navigator = started(CNavigatorActivity.class.getName());
		assertNotNull(navigator);
		assertEquals(NaviState.NAVIGATING, CMainActivity.naviState);
		CNavigatorActivity screen = Robolectric.buildActivity(CNavigatorActivity.class, navigator).setup().get();
		assertEquals("目的地：天安门\n途经：西单",
				((TextView) screen.findViewById(R.id.screen_text)).getText().toString());
		TextView news = overlay(R.id.tv_main_news);
		assertEquals("正在导航：天安门，途经：西单", news.getText().toString());
		assertEquals(View.VISIBLE, news.getVisibility());
		assertEquals("正在导航：天安门，途经：西单", CMainActivity.marqueeText.getText().toString());
		// The started destination is the newest history entry.
		assertEquals("天安门", HistoryStore.list.get(0).name);
		// The action button ends navigation: state IDLE, empty naviText and the screen finishing.
		screen.findViewById(R.id.screen_action).performClick();
		run(100);
		assertEquals(NaviState.IDLE, CMainActivity.naviState);
		assertEquals("", NaviService.naviText);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void navigationRequestWaitsForADialCountdownAndCanBeCancelled() throws Exception {
		AppHost.device(true);
		AppHost.launch(6000);
		DialRequest dial = new DialRequest();
		dial.name = "张三";
		dial.number = "13700000000";
		// The dial countdown is posted first, so the navigation request queued after it must wait.
		CMainActivity.handler.sendMessage(CMainActivity.handler.obtainMessage(1034, AppConfig.COUNTDOWN_START, 0, dial));
		request("天安门", null);
		run(2000);
		AlertDialog dialDialog = ShadowAlertDialog.getLatestAlertDialog();
		// Cancelling the dial frees the way; after RETRY_DELAY the waiting request shows its own
		// dialog.
		dialDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		run(AppConfig.RETRY_DELAY);
		AlertDialog navDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(navDialog != dialDialog && navDialog.isShowing());
		// Cancelling that dialog means no navigator, state IDLE and no history entry.
		navDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		run(AppConfig.COUNTDOWN_START * 1000);
		assertNull(started(CNavigatorActivity.class.getName()));
		assertEquals(NaviState.IDLE, CMainActivity.naviState);
		assertTrue(HistoryStore.list.isEmpty());
	}

	@Test
	public void navigateButtonOpensSearchWithTheHistoryOrTheNavigator() throws Exception {
		AppHost.device(true);
		AppHost.launch(6000);
		CMainActivity.userState = 0; // the navigation engine is not ready yet
		tap(overlay(R.id.LinearLayout_Main_Navigate));
		assertEquals("导航引擎正在初始化，请稍后!", ShadowToast.getTextOfLatestToast());
		CMainActivity.userState = 1;

		HistoryEntry poi = new HistoryEntry();
		poi.name = "故宫";
		poi.address = "景山前街4号";
		poi.via = "景山";
		poi.flags = 215;
		poi.dateTime = "2026-12-01 08:30:00";
		// Added straight to the store, so it becomes the older of the two rows.
		HistoryStore.add(poi);
		// 1135 records a route as the newest history entry; the anonymous subclass only sets its
		// fields.
		CMainActivity.handler.sendMessage(CMainActivity.handler.obtainMessage(1135, new NavRequest() {
			{
				destination = "天安门";
				via = "西单";
			}
		}));
		run(100);
		// In IDLE the button opens search; with navigation running it starts the navigator, as at
		// 424.
		CMainActivity.naviState = NaviState.IDLE;
		tap(overlay(R.id.LinearLayout_Main_Navigate));
		Intent search = started(CSearchPoiActivity.class.getName());
		ListView list = Robolectric.buildActivity(CSearchPoiActivity.class, search).setup().get()
				.findViewById(R.id.screen_list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("天安门-途经-西单", ((TextView) row.findViewById(R.id.NavigateHistoryAdapter_TV_Name)).getText());
		row = list.getAdapter().getView(1, null, list);
		assertEquals("兴趣点:故宫-途经-景山", ((TextView) row.findViewById(R.id.NavigateHistoryAdapter_TV_Name)).getText());
		// Date and time are the two halves of dateTime, with the seconds dropped.
		assertEquals("2026-12-01", ((TextView) row.findViewById(R.id.NavigateHistoryAdapter_TV_Date)).getText());
		assertEquals("08:30", ((TextView) row.findViewById(R.id.NavigateHistoryAdapter_TV_Time)).getText());
		// Choosing the POI row starts the navigator for it and moves it to row 0, listed there
		// without its prefix.
		list.performItemClick(list.getChildAt(1), 1, 0);
		run(100);
		CNavigatorActivity screen = Robolectric.buildActivity(CNavigatorActivity.class,
				started(CNavigatorActivity.class.getName())).setup().get();
		assertEquals("目的地：故宫\n途经：景山", ((TextView) screen.findViewById(R.id.screen_text)).getText().toString());
		row = list.getAdapter().getView(0, null, list);
		assertEquals("故宫-途经-景山", ((TextView) row.findViewById(R.id.NavigateHistoryAdapter_TV_Name)).getText());

		CMainActivity.navigateButton.performClick();
		assertNotNull(started(CNavigatorActivity.class.getName()));
	}

	@Test
	public void offlineMapsNeedTheEngine() throws Exception {
		AppHost.device(true);
		AppHost.launch(6000);
		CMainActivity.userState = 0;
		tap(overlay(R.id.menu));
		tap(overlay(R.id.map_manager));
		assertEquals("导航引擎正在初始化，请稍后!", ShadowToast.getTextOfLatestToast());
		assertNull(started(CDownloadActivity.class.getName()));
		CMainActivity.userState = 1;
		CMainActivity.instance.findViewById(R.id.CMainActivity_TV_Download).performClick();
		assertNotNull(started(CDownloadActivity.class.getName()));
	}

	@Test
	public void afterACallTheNavigatorComesBack() throws Exception {
		AppHost.device(true);
		AppHost.launch(6000);
		// The navigator counts as in front when the call is placed.
		AppHost.setTopActivity(new ComponentName(AppHost.app(), CNavigatorActivity.class));
		tap(overlay(R.id.CMainActivity_BT_Dialout));
		run(100);
		// The dialer is in front during the call, and started consumes the call intent.
		AppHost.setTopActivity(new ComponentName("com.android.dialer", "com.android.dialer.InCallActivity"));
		started(Intent.ACTION_CALL);
		// After the call the app brings the navigator back instead of the main screen.
		run(10000);
		assertNotNull(started(CNavigatorActivity.class.getName()));
		assertNull(started(CMainActivity.class.getName()));
	}
}
