/*
 * Drives the app under Robolectric as a phone would. device resets the statics, starts the
 * NavServer and fills the shadows. register seeds the server with the SIM's subscriber. launch
 * takes CMainActivity through its lifecycle and builds the boot service, and run advances the
 * clock while draining every looper. The remaining helpers read back what the app did: started
 * activities, toasts, overlay windows and view texts. All state is static: server lasts for the
 * whole process, while imsi and service change with each device and launch, so a test calls device
 * first, then launch, then the rest.
 */
package com.example.pmyihangcj;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.cj.CBootService;
import com.example.network.NetworkController;
import com.example.store.HistoryStore;
import com.example.store.LogStore;
import com.example.store.MusicStore;
import com.example.util.HttpForm;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import navserver.NavServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, as a device would do it: a SIM, a home screen on top, the app's signing
 * certificate, free storage, GPS, and the server stand-in on 127.0.0.1 behind the JVM's HTTP proxy.
 * It launches the app with the launcher intent and runs its loopers; it has no app logic.
 */
public class AppHost {
	public static final String LAUNCHER = "com.android.launcher";
	public static NavServer server;
	/** The running overlay service. */
	public static CBootService service;
	/** The SIM's IMSI: a new subscriber for each device, so the server knows none of them yet. */
	public static String imsi;
	/**
	 * Counts the devices made in this process; the IMSI is derived from it.
	 */
	private static int devices = 0;
	/**
	 * Holds a snapshot of every non-final static of the app's classes, taken on the first reset
	 * and written back on each later one.
	 */
	private static final Map<Field, Object> initialStatics = new HashMap<Field, Object>();

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the server stand-in once and points the JVM's HTTP proxy at it. */
	public static NavServer server() throws Exception {
		// HttpURLConnection reads the proxy properties, so every plain HTTP request goes to the
		// NavServer whatever host its URL names. They are set again on each restart, with the new
		// port.
		if (server == null) {
			server = NavServer.start(0, new File(System.getProperty("update.dir", "target/update")));
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
		}
		return server;
	}

	/** Takes the server stand-in down; server() brings it back. */
	public static void serverDown() {
		// The proxy properties still name the stopped port, so requests fail until server() is
		// called again.
		server.stop();
		server = null;
	}

	/** Sets up the device; sim false leaves the phone without a SIM. */
	public static void device(boolean sim) throws Exception {
		resetAppState();
		server();
		SystemClock.setCurrentTimeMillis(new java.util.Date().getTime()); // today, from the clock the app's classes don't read
		Application app = app();
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE",
				"android.permission.ACCESS_FINE_LOCATION", "android.permission.RECEIVE_SMS");
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The counter starts at 0, so the first device gets 460001234567001 and the second
		// 460001234567002.
		imsi = String.valueOf(460001234567000L + ++devices);
		// Without a SIM the telephony shadow keeps its defaults, but imsi is still set, and
		// register still uses it.
		if (sim) {
			shadowOf(tm).setSubscriberId(imsi);
			shadowOf(tm).setDeviceId("867530900000001");
			shadowOf(tm).setLine1Number("13800000001");
			shadowOf(tm).setSimSerialNumber("89860012345678901234");
		}
		setTopActivity(new ComponentName(LAUNCHER, LAUNCHER + ".Launcher"));
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new android.content.pm.ActivityInfo();
		home.activityInfo.packageName = LAUNCHER;
		home.activityInfo.name = LAUNCHER + ".Launcher";
		home.isDefault = true;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { appSignature() };
		// 50000 of the 100000 blocks are free, about 195 MiB at 4 KiB a block.
		storage(50000);
		ShadowSettings.setCanDrawOverlays(true);
		Settings.System.putLong(app.getContentResolver(), "screen_off_timeout", 60000);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** The free blocks (4 KiB each) of the storage that updates are downloaded to. */
	public static void storage(int freeBlocks) throws Exception {
		// The path is read from the controller's private static field, so the stats cover whatever
		// directory it uses.
		Field dir = NetworkController.class.getDeclaredField("storageDir");
		dir.setAccessible(true);
		ShadowStatFs.registerStats((String) dir.get(null), 100000, freeBlocks, freeBlocks);
	}

	/** The certificate the build signed the served update with, which the installed app carries too. */
	public static Signature appSignature() throws Exception {
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		// The keystore path comes from the sign.store property, with a default under target, and
		// the certificate is the one stored under the alias app.
		FileInputStream in = new FileInputStream(System.getProperty("sign.store", "target/sign.keystore"));
		store.load(in, "android".toCharArray());
		in.close();
		return new Signature(store.getCertificate("app").getEncoded());
	}

	public static void setTopActivity(ComponentName top) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = top;
		ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		ShadowActivityManager shadow = shadowOf(am);
		shadow.setTasks(Collections.singletonList(task));
	}

	/** Launches the app as the launcher does, brings up the service it starts, and runs ms of its time. */
	public static CMainActivity launch(long ms) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// create runs onCreate alone, so the services it asked for are built before start and
		// resume run.
		ActivityController<CMainActivity> controller = Robolectric.buildActivity(CMainActivity.class, intent).create();
		startServices();
		controller.start().postCreate(null).resume().visible();
		run(ms);
		return controller.get();
	}

	/** Creates the services that the app asked to start, as Android does. */
	public static void startServices() {
		// This drains the queue of started services. Only CBootService is built, with flags 0 and
		// start id 1; any other is dropped.
		for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null;)
			if (started.getComponent().getClassName().equals(CBootService.class.getName()))
				service = Robolectric.buildService(CBootService.class, started).create().startCommand(0, 1).get();
	}

	/** Runs the main looper and the workers' loopers for ms of the app's clock, in steps of 100 ms. */
	public static void run(long ms) {
		// Steps run at t = 0, 100, … up to ms, and the last step does not move the clock. So
		// run(500) idles six times and moves the clock 500 ms, while run(0) only drains work that
		// is already due.
		for (long t = 0; t <= ms; t += 100) {
			// Three passes let a message that a worker sends to the main thread, and its answer
			// back, both be handled within the same step.
			for (int i = 0; i < 3; i++) {
				// The main looper is idled separately below, and loopers whose threads have ended
				// are skipped.
				for (Looper looper : ShadowLooper.getAllLoopers())
					if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
						try {
							shadowOf(looper).idle();
						} catch (IllegalStateException e) { // a looper that quits meanwhile is skipped
							// The error is rethrown unless the looper's queue reports that it is
							// quitting.
							if (!ReflectionHelpers.<Boolean>getField(looper.getQueue(), "mQuitting")) throw e;
						}
				shadowOf(Looper.getMainLooper()).idle();
			}
			if (t < ms) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Ends the app as its exit does: its workers' loopers quit, and their threads end. */
	public static void end() {
		// instance is null when no activity was launched; then only the loopers are quit.
		if (CMainActivity.instance != null) CMainActivity.instance.stopServices();
		for (Looper looper : ShadowLooper.getAllLoopers())
			if (looper != Looper.getMainLooper()) {
				// quitSafely lets messages that are already due run first. The thread is then
				// waited on for up to 5 s, and an interrupt that ends the wait early is ignored.
				looper.quitSafely();
				try {
					looper.getThread().join(5000);
				} catch (InterruptedException e) {
				}
			}
	}

	/** Registers the SIM's subscriber with the server, as the user did before, and sets his assistant. */
	public static void register(String assistantPhone) throws Exception {
		// The subscriber is added with the fixed line number and with the IMSI as its code; only
		// then is the assistant's number set.
		post("/NavWeiXinSrv/AddTUser", "MSISDN", "13800000001", "RegisterCode", imsi, "SoftWareCode", "1.0.1.0",
				"SMFeedback", "1");
		post("/NavWeiXinSrv/SetUserInfo", "IMSI", imsi, "MobilePhone", assistantPhone);
	}

	/**
	 * params holds name and value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
	 * The path is appended to the service host, and the proxy sends the request to the NavServer.
	 */
	public static String post(String path, String... params) throws Exception {
		HttpForm form = new HttpForm();
		for (int i = 0; i < params.length; i += 2)
			form.addParam(params[i], params[i + 1]);
		return form.post("http://api.navservice.example" + path);
	}

	/** A finger's tap on an overlay control: down, up, then the click. */
	public static void tap(View view) {
		// The touches go straight to the service's listener at point (1,1). The click follows, and
		// run(0) then handles whatever these posted.
		service.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		service.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		view.performClick();
		run(0);
	}

	/** The first activity the app started since the last call that matches action or class. */
	public static Intent started(String actionOrClass) {
		// Each call consumes the started activities up to and including the match. Intents skipped
		// on the way are lost to later calls, and null means none matched.
		for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null;)
			if (actionOrClass.equals(i.getAction())
					|| i.getComponent() != null && i.getComponent().getClassName().endsWith(actionOrClass))
				return i;
		return null;
	}

	/** The id of the drawable resource an image view shows. */
	public static int drawableOf(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** The views the app shows over other apps. */
	public static List<View> overlays() {
		Object wm = app().getSystemService(Context.WINDOW_SERVICE);
		List<View> views = new ArrayList<View>();
		// The window manager may list a view more than once. Duplicates, detached views and the
		// main activity's own window are left out, which needs CMainActivity.instance to be set.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
			if (!views.contains(view) && view.isAttachedToWindow()
					&& view != CMainActivity.instance.getWindow().getDecorView())
				views.add(view);
		return views;
	}

	/** The control with that id in the overlay's windows. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T overlay(int id) {
		for (View view : overlays())
			if (view.findViewById(id) != null) return (T) view.findViewById(id);
		return null;
	}

	/** The texts of the toasts shown so far. */
	public static List<String> toasts() {
		List<String> out = new ArrayList<String>();
		// The text is read from each toast's shadow field, in the order the toasts were shown.
		for (Toast toast : shadowOf(app()).getShownToasts())
			out.add(ReflectionHelpers.<String>getField(Shadow.extract(toast), "text"));
		return out;
	}

	/** The visible texts and the ids of the visible controls of a view tree. */
	public static List<String> describe(View view) {
		List<String> out = new ArrayList<String>();
		// An invisible view hides its whole subtree, even children that are marked visible.
		if (view.getVisibility() != View.VISIBLE) return out;
		String id = view.getId() <= 0 ? "" : view.getResources().getResourceEntryName(view.getId());
		// A text view with text is listed as its id followed by the quoted text, for example title
		// "Hello". Any other view is listed by its id alone, and only when it takes clicks; a view
		// without an id gives an empty name.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(id + " \"" + ((TextView) view).getText() + "\"");
		else if (view.isClickable() || view.hasOnClickListeners()) out.add(id);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(describe(((ViewGroup) view).getChildAt(i)));
		return out;
	}

	/**
	 * Puts the app's static state back as it was before its first start, as a new process has it:
	 * the host runs each test's app in the same process.
	 */
	static void resetAppState() throws Exception {
		// The scan runs once per process, on the first reset, so the snapshot holds the values
		// right after the classes were first loaded.
		if (initialStatics.isEmpty()) {
			Path root = Paths.get("target/classes");
			try (Stream<Path> files = Files.walk(root)) {
				for (Path p : (Iterable<Path>) files::iterator) {
					String name = root.relativize(p).toString();
					if (!name.endsWith(".class") || !name.startsWith("com/example")) continue;
					// Class.forName with true runs static initializers, so each recorded value is
					// what a fresh process starts with.
					Class<?> c = Class.forName(name.replace('/', '.').replace(".class", ""), true,
							AppHost.class.getClassLoader());
					// Finals are skipped because they cannot be set back; objects they hold keep
					// any changes made to them.
					for (Field f : c.getDeclaredFields())
						if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
							f.setAccessible(true);
							initialStatics.put(f, f.get(null));
						}
				}
			}
		}
		Field store = LogStore.class.getDeclaredField("store");
		store.setAccessible(true);
		// The open log store is closed before the restore below overwrites the field that holds
		// it.
		if (store.get(null) != null) ((LogStore) store.get(null)).close();
		// Restoring writes back the same references, not copies. That is why the two store lists
		// are also emptied in place below.
		for (Map.Entry<Field, Object> e : initialStatics.entrySet())
			e.getKey().set(null, e.getValue());
		MusicStore.list.clear();
		HistoryStore.list.clear();
	}
}
