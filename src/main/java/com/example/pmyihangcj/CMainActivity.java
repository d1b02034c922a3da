/*
 * Starts the app and keeps, in statics, what its screens and workers share: the workers, system
 * managers, views, dialogs and state flags. onCreate shows a splash, starts the boot service and
 * sends 1003 to its own handler to go on starting up, and stopServices sends every worker 1004 on
 * the way out. The dialog and request methods turn server pushes into navigation, calls and
 * playback, and all playback goes to the same handler as 1119. FloatWindow keeps at most one view
 * over other apps.
 */
package com.example.pmyihangcj;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.cj.CBootService;
import com.example.cj.CWindowSettingActivity;
import com.example.core.ShortcutHolder;
import com.example.entity.DialRequest;
import com.example.entity.MediaFile;
import com.example.entity.NavRequest;
import com.example.entity.PendingMedia;
import com.example.model.HistoryEntry;
import com.example.model.LogRecord;
import com.example.model.MediaItem;
import com.example.network.CallController;
import com.example.network.CallService;
import com.example.network.DownloadService;
import com.example.network.ListenService;
import com.example.network.MusicService;
import com.example.network.NaviService;
import com.example.network.NetworkController;
import com.example.network.SmsService;
import com.example.network.SyncService;
import com.example.store.HistoryStore;
import com.example.store.LogStore;
import com.example.util.AppConfig;
import com.example.util.AppUtils;
import com.example.util.CMarqueeText;
import com.example.util.Flags;
import com.example.util.MapHelper;
import com.example.util.NaviState;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

/** The app's start and main screen; its handler (MainActivityHandler) runs the app's jobs. */
public class CMainActivity extends Activity {
	/** A screen that takes the network state (1127). */
	public interface Page {
		Handler getHandler();
	}

	/** The app's floating window: shows one view over other apps, in place of the one before. */
	public static class FloatWindow {
		private View shown;

		/**
		 * Applying the view already shown does nothing. Any other view first removes the old one,
		 * ignoring a failed removal, then is added at the top right, not focusable; null only
		 * clears the window.
		 */
		public void apply(View view) {
			if (view == shown) return;
			try {
				if (shown != null) windowManager.removeView(shown);
			} catch (Exception e) {
			}
			shown = view;
			if (view != null) {
				WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBA_8888);
				params.gravity = Gravity.RIGHT | Gravity.TOP;
				windowManager.addView(view, params);
			}
		}
	}

	/**
	 * Set in onCreate; the talk worker starts its call intent through it, so it is null until the
	 * first create.
	 */
	public static CMainActivity instance;
	/**
	 * The MainActivityHandler on the main looper, created in onCreate; dialogs and media code send
	 * and post through it.
	 */
	public static Handler handler;
	public static CCallActivity callPage;
	public static Page homePage;
	public static Page infoPage;
	public static Page statusPage;

	/**
	 * Null until startup creates them; stopServices takes a non-null callService to mean that all
	 * of them exist.
	 */
	public static CallService callService;
	public static CallController callController;
	public static NetworkController networkController;
	public static NaviService naviService;
	public static SmsService smsService;
	public static MusicService musicService;
	public static ListenService listenService;
	public static SyncService syncService;
	public static DownloadService downloadService;
	public static ShortcutHolder shortcutHolder;
	public static MainClickListener clickListener;
	public static MapHelper mapHelper;
	/**
	 * One shared window, so a new countdown view replaces the one before it instead of stacking.
	 */
	public static FloatWindow floatWindow = new FloatWindow();

	public static TelephonyManager telephonyManager;
	public static ConnectivityManager connectivityManager;
	public static PackageManager packageManager;
	public static SmsManager smsManager;
	public static WindowManager windowManager;
	public static AudioManager audioManager;
	public static LocationManager locationManager;
	public static PowerManager powerManager;
	public static PowerManager.WakeLock wakeLock;
	public static LayoutInflater layoutInflater;

	public static CMarqueeText marqueeText;
	public static LinearLayout moreMenu;
	public static LinearLayout moreMenu2;
	public static ImageView menuIcon;
	public static ImageView newMessageIcon;
	public static ImageView logoView;
	public static ImageView callStatusView;
	public static ImageView ringView;
	public static ImageView hangView;
	public static ImageView cancelButton;
	public static Button dialoutButton;
	public static Button navigateButton;
	public static Button talkbackButton;
	public static Button shortMessageButton;
	public static View dialoutView;
	public static View blackBackground;
	public static WindowManager.LayoutParams floatLayoutParams;
	public static AlertDialog navDialog;
	public static AlertDialog chatDialog;
	public static AlertDialog intercomDialog;
	public static AlertDialog gpsDialog;
	/**
	 * Created on the first countdown and reused for every later one.
	 */
	private static TextView countdownView;

	/**
	 * Which push dialog is open: onNavRequest and onDialRequest dismiss it when this shows
	 * NAV_ACTIVE or DIAL_ACTIVE, and the cancel buttons set it back to IDLE.
	 */
	public static Flags defaultFlag = Flags.IDLE;
	public static NaviState naviState = NaviState.IDLE;
	/** 1 once the navigation engine is ready. */
	public static int userState = 0;
	/** 0, 2 and 4: no network. */
	public static int networkState = 0;
	public static int backPressCount = 0;
	public static int returnHomeCount = 0;
	public static boolean configChanging = false;
	public static boolean optionsEnabled = false;
	public static PendingMedia pendingMedia;

	Timer talkTimer;
	int orientation;
	DialRequest pendingDial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// The handler must exist before the rest, since the last step sends it 1003 and other code
		// reaches it through the static field.
		handler = new MainActivityHandler(this, getMainLooper());
		ImageView splash = new ImageView(this);
		splash.setImageResource(R.drawable.logo);
		setContentView(splash);
		// MATCH_PARENT both ways, so this overlay covers the whole screen, unlike FloatWindow's
		// wrap-content view at the top right.
		floatLayoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBA_8888);
		blackBackground = new View(this);
		blackBackground.setBackgroundColor(Color.BLACK);
		AppConfig.started = true;
		// Without overlay permission the settings screen is opened, and startup goes on below
		// without waiting for it.
		if (!AppUtils.isFloatWindowEnabled(this)) startActivity(new Intent(this, CWindowSettingActivity.class));
		startService(new Intent(this, CBootService.class));
		// Queued, so startup goes on after onCreate has returned and the splash is up.
		handler.sendEmptyMessage(1003);
	}

	@Override
	public void onBackPressed() {
		// The first press counts itself, shows a toast and schedules 1035 in two seconds; any
		// press while the count is above 0 sends 1019 at once.
		if (backPressCount == 0) {
			backPressCount++;
			AppUtils.showToast(this, "再按一次退出程序", 0);
			handler.sendEmptyMessageDelayed(1035, 2000);
		} else {
			handler.sendEmptyMessage(1019);
		}
	}

	/** Reads the phone's SIM into AppConfig. */
	@SuppressWarnings("deprecation")
	void initPhone() {
		// Copied once into AppConfig; the IMSI and line number read here are what each heartbeat
		// sends.
		AppConfig.imsi = telephonyManager.getSubscriberId();
		AppConfig.deviceId = telephonyManager.getDeviceId();
		AppConfig.phoneNumber = telephonyManager.getLine1Number();
		AppConfig.simNumber = telephonyManager.getSimSerialNumber();
	}

	void initNetworking() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// A connected active network gives 1; no active network, or one not connected, gives 0.
		networkState = info != null && info.isConnected() ? 1 : 0;
	}

	/** netState is NetworkController's: 0 while the network answers. */
	void handleNetworkState(int netState) {
		// Reverses the controller's convention: its 0 (network answers) becomes 1 here, and any
		// other value becomes 0.
		networkState = netState == 0 ? 1 : 0;
	}

	/** The navigation engine is not part of the app here: it is ready at once. */
	void initServices() {
		Log.i("ProcessLog", "导航引擎初始化成功");
		userState = 1;
	}

	String getTopActivityName() {
		return topTask().getClassName();
	}

	String getTopPackageName() {
		return topTask().getPackageName();
	}

	@SuppressWarnings("deprecation")
	private android.content.ComponentName topTask() {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		return am.getRunningTasks(1).get(0).topActivity;
	}

	void startRegistration() {
		Handler work = networkController.getWorkHandler();
		// Queued in this order on the controller's thread: 1055 carrying Integer 1 first, then
		// 1052.
		work.sendMessage(work.obtainMessage(1055, Integer.valueOf(1)));
		work.sendEmptyMessage(1052);
	}

	/** Ends the workers that 1003 started and puts back what it changed. */
	void stopServices() {
		// Each worker gets 1004, which quits its looper after the messages already queued; the
		// data line's handler also stops its heartbeat and closes the socket.
		if (callService != null) {
			Handler[] workers = { CallService.dataLineService.getHandler(), listenService.getWorkHandler(),
					networkController.getWorkHandler(), syncService.getWorkHandler(), downloadService.getWorkHandler(),
					callController.getWorkHandler(), naviService.getWorkHandler(), callService.getWorkHandler(),
					smsService.getWorkHandler(), musicService.getWorkHandler() };
			for (Handler worker : workers)
				worker.sendEmptyMessage(1004);
		}
		if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
		// Puts AppConfig.screenOffTimeout back as the system screen-off timeout, which needs
		// permission to write system settings.
		Settings.System.putLong(getContentResolver(), "screen_off_timeout", AppConfig.screenOffTimeout);
	}

	void finishApp() {
		finish();
		AppConfig.started = false;
	}

	/**
	 * Builds but does not show a two-button dialog; a null listener only dismisses it.
	 */
	private static AlertDialog.Builder dialog(CMainActivity activity, String title, String message, String ok,
			DialogInterface.OnClickListener onOk, String cancel, DialogInterface.OnClickListener onCancel) {
		return new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(ok, onOk)
				.setNegativeButton(cancel, onCancel);
	}

	static AlertDialog createNavDialog(final CMainActivity activity, final NavRequest request) {
		String lines = request.via != null ? request.destination + "\r\n" + request.via : request.destination;
		return dialog(activity, "收到新目的地", lines, "立即导航", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				// Removes queued 1001 messages before acting, so none of them reaches the handler
				// after the choice is made; the cancel button does the same.
				handler.removeMessages(1001);
				activity.onNavRequest(request);
			}
		}, "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				handler.removeMessages(1001);
				defaultFlag = Flags.IDLE;
			}
		}).create();
	}

	static AlertDialog createDialDialog(final CMainActivity activity, final DialRequest request) {
		return dialog(activity, "收到代拨电话", request.name + "\r\n" + request.number, "立即拨打",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						handler.removeMessages(1034);
						activity.onDialRequest(request);
					}
				}, "取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						handler.removeMessages(1034);
						defaultFlag = Flags.IDLE;
						// Cancelling also resets dialStatus and sends 1080, as the call-state
						// listener does when it changes dialStatus.
						callController.dialStatus = 0;
						handler.sendEmptyMessage(1080);
					}
				}).create();
	}

	/** Asked while a network talk is still calling: it may be ended. */
	AlertDialog createChatDialog() {
		return dialog(this, "网络对讲", "网络对讲正在呼叫，是否结束对讲？", "结束对讲", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				// Sends the talk worker 1040, which ends the running talk according to its stage.
				callService.getWorkHandler().sendEmptyMessage(1040);
			}
		}, "继续等待", null).create();
	}

	/** Asks whether to join the group talk. */
	AlertDialog createIntercomDialog() {
		return dialog(this, "多人对讲", "是否加入多人对讲？", "加入", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				// Starts a talk only when none is running, since 1040 during a talk would end it
				// instead.
				if (callService.stage == -1) callService.getWorkHandler().sendEmptyMessage(1040);
			}
		}, "取消", null).create();
	}

	AlertDialog createGpsDialog() {
		return dialog(this, "GPS", "GPS未开启，请开启GPS定位", "确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}, "取消", null).create();
	}

	void onNavRequest(NavRequest request) {
		// A destination taken while its push dialog is open (NAV_ACTIVE) closes that dialog first.
		if (defaultFlag == Flags.NAV_ACTIVE) {
			navDialog.dismiss();
			defaultFlag = Flags.IDLE;
		}
		naviState = NaviState.NAVIGATING;
		HistoryEntry entry = new HistoryEntry();
		entry.name = request.destination;
		entry.address = request.destination;
		entry.via = request.via;
		// Stamped with the local time to the minute, in HistoryEntry's format; name and address
		// both get the destination text.
		entry.dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		HistoryStore.add(entry);
		String text = "正在导航：" + request.destination + (request.via != null ? "，途经：" + request.via : "");
		// The text goes through the navigation worker, which passes it on to the boot service and
		// the UI handler; the navigator screen gets the request itself through a static field.
		naviService.getWorkHandler().sendMessage(naviService.getWorkHandler().obtainMessage(1033, text));
		CNavigatorActivity.request = request;
		Intent intent = new Intent(getApplicationContext(), CNavigatorActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplicationContext().startActivity(intent);
	}

	void onDialRequest(DialRequest request) {
		if (defaultFlag == Flags.DIAL_ACTIVE) {
			navDialog.dismiss();
			defaultFlag = Flags.IDLE;
		}
		// Dials at once with ACTION_CALL, which needs the CALL_PHONE permission; the call is then
		// logged with type 101 and the name in the title.
		Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + request.number));
		call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplicationContext().startActivity(call);
		LogStore.record(new LogRecord(-1, new Date(), 101, "代拨电话：" + request.name, 0, request.number));
	}

	/** Hands the source to the installed player; true when it took it. */
	static boolean checkDuomiPlayable(CMainActivity activity, String packageName, String source) {
		if (source == null) return false;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(source));
		intent.setPackage(packageName);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Checks that the given package can view the source URI, so a package that is missing or
		// can't open it returns false instead of failing on start.
		if (intent.resolveActivity(activity.getPackageManager()) == null) return false;
		activity.startActivity(intent);
		return true;
	}

	/** Shows the seconds left; at 0 plays the file and ends the 1114 chain. */
	static void updateMediaCountdown(CMainActivity activity, MediaFile file, int seconds) {
		// With seconds 3 the countdown shows 3; at 0 or below, the 1114 messages are cleared and
		// the file plays.
		if (seconds > 0) {
			showCountdown(activity, file, seconds);
			return;
		}
		// Posted rather than done inline, so the removal runs after the message being handled now
		// and also takes out any 1114 queued before then.
		handler.post(new Runnable() {
			@Override
			public void run() {
				handler.removeMessages(1114);
			}
		});
		play(activity, file);
	}

	/** Shows the seconds left; the first tick makes it the pending media, at 0 it plays and ends. */
	static void updatePendingCountdown(CMainActivity activity, PendingMedia media, int seconds) {
		// Only the tick equal to PENDING_START, the value DataLineService puts in arg1 for 1117,
		// records the media as pending; it is cleared just before playing.
		if (seconds == AppConfig.PENDING_START) pendingMedia = media;
		if (seconds > 0) {
			showCountdown(activity, media, seconds);
			return;
		}
		pendingMedia = null;
		play(activity, media);
	}

	private static void showCountdown(CMainActivity activity, MediaFile file, int seconds) {
		// Built once from the application context and reused, so each tick only changes the text,
		// and FloatWindow.apply does nothing when this view is already shown.
		if (countdownView == null) countdownView = new TextView(activity.getApplicationContext());
		countdownView.setText("即将播放：" + file.name + " (" + seconds + ")秒");
		floatWindow.apply(countdownView);
	}

	private static void play(CMainActivity activity, MediaFile file) {
		floatWindow.apply(null);
		// Copies path and source into a MediaItem, the form that 1119 carries.
		MediaItem item = new MediaItem();
		item.path = file.path;
		item.source = file.source;
		playMediaItem(activity, item);
	}

	static void playMediaItem(CMainActivity activity, MediaItem item) {
		// Playback goes through the main handler as 1119 with the item as its object, so callers
		// on any thread end up on the main thread.
		handler.sendMessage(handler.obtainMessage(1119, item));
	}
}
