/*
 * Robolectric tests of the main activity's smaller screens and its interplay with the system: the
 * call log across a restart, received short messages with their notification and dots, my info,
 * the version, the float window permission, and several handler messages with the back key.
 * receiveSms broadcasts SMS_RECEIVED with PDUs parsed from hex, as the phone does. exit posts
 * 1019, runs the main looper, waits for the worker loopers' threads and removes the windows still
 * attached, so a second launch in the same test starts without the first one's views. open builds
 * a screen from the intent that started it and fails with the screen's name when none did.
 */
package com.example.pmyihangcj;

import static com.example.pmyihangcj.AppHost.app;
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

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.example.cj.CBootService;
import com.example.cj.CWindowSettingActivity;
import com.example.util.AppConfig;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/** A GSM SMS-DELIVER from +31641600986: "How are you?". */
	static final String PDU = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";

	/** The phone hands a received short message, in one or more parts, to the apps that listen for it. */
	static void receiveSms(String... parts) {
		// Each part becomes a byte array in the pdus extra, and the 3gpp format says how to parse
		// them.
		Object[] pdus = new Object[parts.length];
		for (int p = 0; p < parts.length; p++)
			pdus[p] = HexFormat.of().parseHex(parts[p]);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", pdus);
		sms.putExtra("format", "3gpp");
		app().sendBroadcast(sms);
		run(100);
	}

	static Notification notification() {
		// The app's notification with id 0; notice reads its title.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	static String notice() {
		return notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	/** Taps the overlay's control; the one toast that it shows. */
	static String toastOf(int control) {
		// Comparing counts makes sure the tap showed exactly one toast, so the text returned is
		// not an older toast.
		int shown = ShadowToast.shownToastCount();
		tap(overlay(control));
		assertEquals(shown + 1, ShadowToast.shownToastCount());
		return ShadowToast.getTextOfLatestToast();
	}

	static void send(int what, Object obj) {
		// Unlike MusicTest's send this runs no time, only what is due now, with arg1 0.
		CMainActivity.handler.sendMessage(CMainActivity.handler.obtainMessage(what, obj));
		run(0);
	}

	/** Opens the screen that the intent starts. */
	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		assertNotNull(screen.getSimpleName() + " not started", intent);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static String text(Activity screen) {
		return ((TextView) screen.findViewById(R.id.screen_text)).getText().toString();
	}

	static List<String> rows(Activity screen) {
		ListView list = screen.findViewById(R.id.screen_list);
		List<String> rows = new ArrayList<String>();
		// Reads the adapter's items, not laid-out views, so rows off screen count too.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(list.getAdapter().getItem(i).toString());
		return rows;
	}

	/** Taps an entry of the overlay's more menu. */
	static void menu(int entry) {
		tap(overlay(R.id.menu));
		tap(overlay(entry));
	}

	/** The user exits (1019), and the process ends: its windows go. */
	static void exit() throws InterruptedException {
		CMainActivity.handler.sendEmptyMessage(1019);
		shadowOf(Looper.getMainLooper()).idle();
		// Each worker looper's thread gets up to 500 ms to end; the main looper is not joined.
		for (Looper worker : ShadowLooper.getAllLoopers()) // the workers end (1004) before the loopers run again
			if (worker != Looper.getMainLooper()) worker.getThread().join(500);
		WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
		// The list is copied because removing a view changes the window manager's own list.
		for (View view : new ArrayList<View>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()))
			if (view.isAttachedToWindow()) wm.removeViewImmediate(view);
	}

	@Test
	public void logScreenListsRecordsNewestFirstAlsoAfterARestart() throws Exception {
		AppHost.device(true);
		AppHost.register("13900000002");
		AppHost.launch(6000);
		tap(overlay(R.id.logo)); // the assistant's call: 102
		run(11000); // the call's return to the app (1144)
		exit();
		AppHost.resetAppState(); // a new process on the same phone
		AppHost.launch(6000);
		tap(overlay(R.id.CMainActivity_BT_Dialout)); // the service centre's call: 100
		run(500);
		menu(R.id.log);
		// Newest first: the second launch's call comes before the one made before the restart.
		List<String> rows = rows(open(CLogActivity.class, started(CLogActivity.class.getName())));
		assertEquals(2, rows.size());
		assertTrue(rows.get(0), rows.get(0).contains("呼叫客服中心\n4008001234"));
		assertTrue(rows.get(1), rows.get(1).contains("呼叫私人助理\n13900000002"));
	}

	@Test
	public void receivedShortMessageNotifiesShowsDotsAndIsReadOnItsScreen() throws Exception {
		AppHost.device(true);
		AppHost.launch(6000);
		View overlayDot = overlay(R.id.LinearLayout_Main_ShortMessage_IV_New);
		assertEquals(View.GONE, overlayDot.getVisibility());
		receiveSms(PDU);
		assertEquals("收到1条新简讯", notice());
		assertEquals(View.VISIBLE, CMainActivity.newMessageIcon.getVisibility());
		assertEquals(View.VISIBLE, overlayDot.getVisibility());
		// The screen is opened from the notification's content intent, and run(0) lets it mark the
		// message read, which hides both dots.
		List<String> rows = rows(open(CShortNewsActivity.class, shadowOf(notification().contentIntent).getSavedIntent()));
		run(0);
		assertEquals(1, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("+31641600986") && rows.get(0).endsWith("\nHow are you?"));
		assertEquals(View.GONE, CMainActivity.newMessageIcon.getVisibility());
		assertEquals(View.GONE, overlayDot.getVisibility());
		receiveSms(PDU); // counts only the unread one
		// The title still counts one, because the first message was read.
		assertEquals("收到1条新简讯", notice());
		assertEquals(View.VISIBLE, overlayDot.getVisibility());
	}

	@Test
	public void aLongMessageDuringTheSplashIsOneMessageWhoseDotsShowWithTheMainScreen() throws Exception {
		AppHost.device(true);
		// 500 ms leaves the app on the splash, so the main screen's icon does not exist yet.
		AppHost.launch(500);
		// UCS-2 parts 1 and 2 of concatenated message 0x2A: "How are " and "you?"
		String head = "07911326040000F0440B911346610089F6000820806291731408";
		// Both parts come in one broadcast and make one message with one notice.
		receiveSms(head + "16050003" + "2A0201" + "0048006F007700200061007200650020",
				head + "0E050003" + "2A0202" + "0079006F0075003F");
		assertNull(CMainActivity.newMessageIcon); // still the splash
		run(3000); // 1015
		assertEquals(View.VISIBLE, CMainActivity.newMessageIcon.getVisibility());
		assertEquals(View.VISIBLE, overlay(R.id.LinearLayout_Main_ShortMessage_IV_New).getVisibility());
		assertEquals("收到1条新简讯", notice());
		List<String> rows = rows(open(CShortNewsActivity.class, shadowOf(notification().contentIntent).getSavedIntent()));
		assertEquals(1, rows.size());
		assertTrue(rows.get(0), rows.get(0).endsWith("\nHow are you?"));
	}

	@Test
	public void myInfoShowsTheUserOrSaysWhatIsMissing() throws Exception {
		// No SIM: my info only toasts NO_SIM; the app is then exited before a phone with a SIM
		// launches.
		AppHost.device(false);
		AppHost.launch(20000);
		assertEquals(MainClickListener.NO_SIM, toastOf(R.id.myinfo));
		exit();
		AppHost.device(true); // a phone with a SIM; its user is not registered yet
		AppHost.launch(6000);
		assertEquals("没有检测到用户，请先注册", toastOf(R.id.myinfo));
		// Registering from the menu lets my info open the screen with the user's fields.
		menu(R.id.register);
		run(500);
		tap(overlay(R.id.myinfo));
		String info = text(open(CMyInfoActivity.class, started(CMyInfoActivity.class.getName())));
		for (String field : new String[] { "张三", "粤B12345", "13800000001", "13900000002", "男", "广东深圳 0755" })
			assertTrue(info, info.contains(field));
		CMainActivity.handler.sendMessage(CMainActivity.handler.obtainMessage(1127, 1, 0)); // the ping fails
		run(0);
		// After the failed ping, my info toasts that the network is unavailable instead of
		// opening.
		assertEquals("网络不可用，请先连接网络！", toastOf(R.id.myinfo));
	}

	@Test
	public void versionScreenShowsTheVersionName() throws Exception {
		AppHost.device(true);
		AppHost.launch(6000);
		menu(R.id.txv_Version);
		// The screen's text ends with the version name.
		assertTrue(text(open(CVersionActivity.class, started(CVersionActivity.class.getName()))).endsWith("1.0.1.0"));
	}

	@Test
	public void withoutTheFloatWindowPermissionTheAppAsksForIt() throws Exception {
		AppHost.device(true);
		// Without the permission the launch starts CWindowSettingActivity, whose commit asks the
		// app's details settings for a result.
		ShadowSettings.setCanDrawOverlays(false);
		AppHost.launch(6000);
		CWindowSettingActivity screen = open(CWindowSettingActivity.class, started(CWindowSettingActivity.class.getName()));
		screen.findViewById(R.id.windowsetting_commit).performClick();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + app().getPackageName(), settings.getDataString());
		// The result code is not what matters: the same cancelled result fails while the
		// permission is off and succeeds, finishing the screen, once it is on.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertEquals("未开启浮动窗口", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertEquals("开启浮动窗口成功", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void smallCasesAndTheBackKey() throws Exception {
		AppHost.device(true);
		CMainActivity activity = AppHost.launch(6000);
		menu(R.id.register); // the start registered the SIM already: the server's reply comes in 1056
		run(500);
		assertEquals("该用户已注册", ShadowToast.getTextOfLatestToast());
		int toasts = ShadowToast.shownToastCount();
		send(1056, "<html>502</html>"); // not the JSON it expects: nothing shown
		assertEquals(toasts, ShadowToast.shownToastCount());
		// 1065 toasts the text it carries.
		send(1065, "正在通话中，请结束当前通话！");
		assertEquals("正在通话中，请结束当前通话！", ShadowToast.getTextOfLatestToast());
		send(1027, null);
		assertEquals(MainClickListener.NO_SIM, ShadowToast.getTextOfLatestToast());
		// 1085 and 1086 set and clear suppressNotice.
		send(1085, null);
		assertTrue(AppConfig.suppressNotice);
		send(1086, null);
		assertFalse(AppConfig.suppressNotice);
		started("none");
		// While another app is in front, 1079 raises the main screen; over three seconds it is
		// started five times, and returnHomeCount is back to 0.
		send(1079, null); // another app is in front
		run(3000);
		int raised = 0;
		// started hands out one matching intent per call, so the loop counts the raises.
		while (started(CMainActivity.class.getName()) != null)
			raised++;
		assertEquals(5, raised);
		assertEquals(0, CMainActivity.returnHomeCount);
		// With the app in front, 1079 starts nothing.
		AppHost.setTopActivity(new ComponentName(app(), CMainActivity.class)); // the app is in front
		send(1079, null);
		run(3000);
		assertNull(started(CMainActivity.class.getName()));
		activity.onBackPressed();
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// After two seconds (1035) the warning has lapsed, so the next back warns again.
		run(2000); // 1035
		toasts = ShadowToast.shownToastCount();
		activity.onBackPressed(); // warns again
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		run(500);
		// A second back within 500 ms of the warning exits: idling runs 1019, the activity
		// finishes, running is cleared and CBootService is stopped.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle(); // 1019; the workers end
		assertTrue(activity.isFinishing());
		assertFalse(AppConfig.running);
		assertEquals(CBootService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
	}
}
