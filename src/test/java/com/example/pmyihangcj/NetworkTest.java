/*
 * Robolectric tests of the app's server traffic against AppHost's test server. They cover the
 * configuration loaded at start, the network state dropping when the server goes down, heartbeats
 * on the data line, messages posted to the server reaching the car, registration from the menu,
 * and the update download with its failure paths. The download and heartbeats run on threads of
 * their own, so download and heartbeats poll by sleeping 100 ms and running the main looper, up to
 * 50 times (about five seconds), before asserting. Static fields in AppConfig and CMainActivity
 * carry the results the tests read.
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
import android.content.pm.Signature;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.example.store.LogStore;
import com.example.util.AppConfig;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	/**
	 * Counts the ProcessLog entries equal to text; used to check that the data thread starts
	 * exactly once.
	 */
	private static int logged(String text) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ProcessLog"))
			if (item.msg.equals(text)) n++;
		return n;
	}

	/** Runs the app until the update download ends, which runs on a thread of its own. */
	private static void download(View update) throws InterruptedException {
		run(1500); // the overlay shows the update dialog again while the home screen is on top
		tap(update);
		// Stops once the update control is visible again (a failure offers a retry) or detached
		// (the dialog has gone), or after 50 polls.
		for (int i = 0; i < 50 && update.getVisibility() != View.VISIBLE && update.isAttachedToWindow(); i++) {
			Thread.sleep(100);
			run(0);
		}
	}

	@Test
	public void networkCheckLoadsTheConfigurationAndNoticesTheServerGoingDown() throws Exception {
		AppHost.device(true);
		AppHost.launch(6000);
		// Filled from the server's configuration during launch.
		assertEquals("4008001234", AppConfig.callCenterPhone);
		assertEquals("4008005678", AppConfig.pttPhone);
		assertEquals(60, AppConfig.heartBeatTimer);
		assertEquals("欢迎使用一键导航", AppConfig.promo);
		assertEquals(1, CMainActivity.networkState);
		assertEquals(1, logged("HTCAnimation---开启数据线程"));

		// Within two seconds of the server going down the app toasts that the network is
		// unavailable and sets networkState 0, but starts no second data thread.
		AppHost.serverDown();
		run(2000);
		assertEquals("网络不可用，请先连接网络！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, CMainActivity.networkState);
		assertEquals(1, logged("HTCAnimation---开启数据线程"));
	}

	@Test
	public void theDataLineCarriesHeartbeatsAndWhatTheUsersSideSends() throws Exception {
		AppHost.device(true);
		TelephonyManager tm = (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setLine1Number(""); // no number to register with: the server does not know the car
		AppHost.launch(6000);
		// The first heartbeat goes out even without registration, along with one registration
		// prompt.
		heartbeats(1);
		assertEquals(1, Collections.frequency(AppHost.toasts(), "你还没注册账号，请先注册"));
		AppHost.register("13900000002");
		// One heartbeat period after registering, the second heartbeat brings a connectId and no
		// second prompt.
		run(AppConfig.heartBeatTimer * 1000);
		heartbeats(2);
		assertTrue(AppConfig.connectId > 0);
		assertEquals(1, Collections.frequency(AppHost.toasts(), "你还没注册账号，请先注册"));

		// MT 1001 sent to this car's IMSI is acknowledged; it reaches the app off the main thread,
		// hence the sleep before the countdown runs.
		assertEquals("{\"Message\":\"已发送到车机\"}", AppHost.post("/NavWeiXinSrv/SendToCar", "IMSI", AppHost.imsi,
				"MT", "1001", "Data", "{\"destination\":\"天安门\",\"via\":\"西单\",\"routeMode\":1}"));
		Thread.sleep(500);
		run(AppConfig.COUNTDOWN_START * 1000);
		assertNotNull(started(CNavigatorActivity.class.getName()));
		assertEquals("西单", CNavigatorActivity.request.via);
		// An IMSI with no car on the line gets the offline reply.
		assertEquals("{\"Message\":\"车机不在线\"}", AppHost.post("/NavWeiXinSrv/SendToCar", "IMSI", "0", "MT", "1075"));
	}

	private static void heartbeats(int count) throws InterruptedException {
		for (int i = 0; i < 50 && AppConfig.heartbeatCount < count; i++) {
			Thread.sleep(100);
			run(0);
		}
		// Asserting equality also fails when more heartbeats than expected were sent.
		assertEquals(count, AppConfig.heartbeatCount);
	}

	@Test
	public void registrationFromTheMenuShowsTheServersAnswerAndLearnsTheUser() throws Exception {
		AppHost.device(true);
		AppHost.launch(6000);
		// Still -1: the start registered the SIM, but the app learns the user only through the
		// menu's registration.
		assertEquals(-1, AppConfig.userId);
		// an unknown subscriber with a valid number was registered on its own
		assertTrue(AppHost.post("/NavSrv/ChangeData/IsRegister", "IMSI", AppHost.imsi).contains("\"State\":\"2\""));
		tap(overlay(R.id.menu));
		tap(overlay(R.id.register));
		// After 500 ms the server's reply is toasted and the user's fields are stored, gender in
		// the "setting" preferences.
		run(500);
		assertEquals("该用户已注册", ShadowToast.getTextOfLatestToast());
		assertTrue(AppConfig.userId > 0);
		assertEquals("张三", AppConfig.userName);
		assertEquals("粤B12345", AppConfig.plateNo);
		assertEquals("13900000002", AppConfig.mobilePhone);
		assertEquals(5001, AppConfig.activeConferId);
		assertEquals("男", AppHost.app().getSharedPreferences("setting", Context.MODE_PRIVATE).getString("gender", ""));
	}

	@Test
	public void updateDownloadsChecksTheSignatureAndHandsTheApkToTheInstaller() throws Exception {
		AppHost.device(true);
		CMainActivity activity = AppHost.launch(6000);
		// The dialog names the version the server offers.
		assertEquals("一键导航 v1.0.2.0", ((TextView) overlay(R.id.tex_name_dialog_update)).getText().toString());
		download(overlay(R.id.tex_update_dialog_update));
		Intent install = started(Intent.ACTION_VIEW);
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getDataString().endsWith("/PMYiHang.apk"));
		// The update writes two log records, checked by type in list order.
		assertEquals(500, LogStore.list().get(0).type);
		assertEquals(503, LogStore.list().get(1).type);
		// Handing the apk over finishes the activity and clears AppConfig.started.
		assertTrue(activity.isFinishing());
		assertFalse(AppConfig.started);
	}

	@Test
	public void aLargeUpdateCanBeCancelledWhileItDownloads() throws Exception {
		File large = new File(System.getProperty("update.dir", "target/update"), "PMYiHang-1.0.3.0.apk");
		try (RandomAccessFile file = new RandomAccessFile(large, "rw")) {
			// 32 << 20 bytes is 32 MiB, large enough that the download is still running when
			// cancel is tapped.
			file.setLength(32 << 20);
		}
		try {
			AppHost.device(true);
			AppHost.launch(6000);
			TextView cancel = overlay(R.id.tex_cancle_dialog_update);
			assertTrue(cancel.isShown());
			run(1500);
			tap(overlay(R.id.tex_update_dialog_update));
			// During the download the cancel control is relabelled and stays shown.
			assertEquals("取消更新", cancel.getText().toString());
			assertTrue(cancel.isShown());
			tap(cancel);
			// The sleep lets the download thread see the cancel; the partial apk is shorter than
			// the source and no installer starts.
			Thread.sleep(1000);
			run(1500);
			assertFalse(cancel.isAttachedToWindow());
			assertTrue(new File(Environment.getExternalStorageDirectory(), "PMYiHang.apk").length() < large.length());
			assertNull(started(Intent.ACTION_VIEW));
		} finally {
			// Deleted even when an assertion fails, so other tests do not find it.
			large.delete();
		}
	}

	@Test
	public void updateFailuresAreShownAndTheUpdateCanBeTriedAgain() throws Exception {
		AppHost.device(true);
		AppHost.launch(6000);
		TextView status = overlay(R.id.tex_update_error);
		View update = overlay(R.id.tex_update_dialog_update);
		View cancel = overlay(R.id.tex_cancle_dialog_update);

		// Too little storage fails the download; 50000 at 631 is enough for the next tries.
		AppHost.storage(1);
		download(update);
		assertEquals("更新失败!\n存储卡空间不足.\n是否重新更新？", status.getText().toString());

		AppHost.storage(50000);
		// Reset in finally so later downloads in this test are not cut off.
		AppHost.server.setBreakOff(true);
		try {
			download(update);
		} finally {
			AppHost.server.setBreakOff(false);
		}
		assertEquals("更新失败!\n请检查您的网络.\n是否重新更新？", status.getText().toString());
		assertEquals(502, LogStore.list().get(0).type);

		// The installed package's signature now differs from the downloaded apk's, so the check
		// rejects the apk.
		shadowOf(AppHost.app().getPackageManager()).getInternalMutablePackageInfo(AppHost.app().getPackageName())
				.signatures = new Signature[] { new Signature("0102") };
		download(update);
		assertEquals("更新失败!\n软件更新包遭到损坏.\n是否重新更新？", status.getText().toString());
		assertEquals(501, LogStore.list().get(0).type);
		assertEquals(null, started(Intent.ACTION_VIEW));

		// After the failures the dialog is still up; cancel removes it within 1500 ms.
		run(1500);
		assertTrue(cancel.isAttachedToWindow());
		tap(cancel);
		run(1500);
		assertFalse(cancel.isAttachedToWindow());
	}
}
