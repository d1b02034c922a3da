/*
 * Collects small static helpers used across the app: toasts, preference writes, package and
 * signature lookups, and the talk button's waiting dialog. Several reach the app through
 * CMainActivity's static instance, callService or audioManager, so those must be set before the
 * helpers that use them are called. The waiting dialog is kept in a static field so that
 * resetCallState can close it later.
 */
package com.example.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.widget.Toast;

import com.example.network.CallService;
import com.example.pmyihangcj.CMainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class AppUtils {
	/**
	 * Only the latest dialog is kept; showing a new one replaces the reference.
	 */
	private static Dialog waitingDialog;

	public static void showToast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	/** Ends the current phone call. */
	public static void endCall() {
		((TelecomManager) CMainActivity.instance.getSystemService(Context.TELECOM_SERVICE)).endCall();
	}

	public static void saveUserName(Context context, String userName) {
		// commit writes synchronously to the "setting" preferences file; saveGender uses the same
		// file.
		context.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("user_name", userName).commit();
	}

	public static void saveGender(Context context, String gender) {
		context.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("gender", gender).commit();
	}

	/** The certificate that signed the APK at path: the one of its first signed entry. */
	public static Signature getApkSignature(String path) throws IOException {
		// Only the first non-directory entry outside META-INF that carries certificates decides,
		// and certs[0] is the first certificate returned. If no entry has any, an IOException
		// follows. A certificate encoding error is wrapped in an IOException too, and the jar is
		// closed in every case.
		JarFile jar = new JarFile(path);
		try {
			byte[] buf = new byte[8192];
			for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
				JarEntry entry = entries.nextElement();
				if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
				InputStream in = jar.getInputStream(entry);
				while (in.read(buf) > 0) {
					// certificates are known once the entry is read through
				}
				in.close();
				Certificate[] certs = entry.getCertificates();
				if (certs != null) return new Signature(certs[0].getEncoded());
			}
			throw new IOException("unsigned: " + path);
		} catch (java.security.cert.CertificateEncodingException e) {
			throw new IOException(e);
		} finally {
			jar.close();
		}
	}

	/** The certificate that signed the installed package. */
	@SuppressWarnings("deprecation")
	public static Signature getAppSignature(Context context, String packageName) throws PackageManager.NameNotFoundException {
		// Returns the first of the package's signatures; an unknown package throws
		// NameNotFoundException.
		return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures[0];
	}

	/**
	 * Shows the talk button's waiting dialog. It closes when the talk reaches what it waits for:
	 * connected when it was started from no talk, no talk when it was started during one.
	 */
	public static void showWaitingDialog(Context context, String text, boolean cancelable) {
		// The stage is captured now so that the poll knows which end state to wait for.
		final int startStage = CMainActivity.callService.stage;
		final Dialog dialog = ProgressDialog.show(context, null, text, true, cancelable);
		waitingDialog = dialog;
		final Handler handler = new Handler(Looper.getMainLooper());
		// Polls every 200 ms on the main thread. It stops once the target state is reached, or
		// once the dialog has been dismissed some other way, such as by resetCallState.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				CallService service = CMainActivity.callService;
				boolean reached = startStage == -1 ? service.networkState == 1 || service.circuitState == 10
						: service.stage == -1;
				if (reached) dialog.dismiss();
				else if (dialog.isShowing()) handler.postDelayed(this, 200);
			}
		}, 200);
	}

	/** Puts the audio and the dialogs of a talk back as they were before it. */
	public static void resetCallState() {
		if (CMainActivity.audioManager != null) {
			CMainActivity.audioManager.setMode(AudioManager.MODE_NORMAL);
			CMainActivity.audioManager.setSpeakerphoneOn(false);
		}
		// Closing the dialog here also stops its poll, since the poll repeats only while the
		// dialog is showing.
		if (waitingDialog != null) waitingDialog.dismiss();
		if (CMainActivity.chatDialog != null) CMainActivity.chatDialog.dismiss();
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** The CHANNEL meta-data of the manifest's application. */
	public static String getChannelName(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Missing meta-data and a missing key both give "".
			return info.metaData == null ? "" : info.metaData.getString("CHANNEL", "");
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** The file name's extension in lower case, "" when it has none. */
	public static String getExtension(String path) {
		// For example, "/music/song.MP3" gives "mp3". "/a.b/song" gives "" because its dot comes
		// before the last slash. null gives "" without a second lookup.
		int dot = path == null ? -1 : path.lastIndexOf('.');
		return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot + 1).toLowerCase();
	}

	/** True for a source meant for the Duomi player while that player is not installed. */
	public static boolean needsDuomiInstall(Context context, String source) {
		// The match is case-sensitive and can sit anywhere in the source. The package lookup
		// throws only when the package is not installed.
		if (source == null || !source.contains("duomi")) return false;
		try {
			context.getPackageManager().getPackageInfo("com.duomi.android", 0);
			return false;
		} catch (PackageManager.NameNotFoundException e) {
			return true;
		}
	}

	/** Whether the app may draw over other apps. */
	public static boolean isFloatWindowEnabled(Context context) {
		// Reads the system's overlay permission for this app on each call; nothing is cached.
		return Settings.canDrawOverlays(context);
	}
}
