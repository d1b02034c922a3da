/*
 * Launches the app on a simulated device as a user would and prints AppHost.describe's lines for
 * the main window and for each overlay view, then the toasts and the log lines tagged ProcessLog
 * or TTS, to standard output.
 */
package com.example.pmyihangcj;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (mvn -Pstart test; -Dsim=false for a phone without a SIM): starts the app as
 * a user does and prints what the main screen and the overlay show, and the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		// Only the exact value "false" turns the SIM off; a missing property or any other value
		// keeps it on.
		AppHost.device(!"false".equals(System.getProperty("sim")));
		// 20000 is the same launch budget the no-SIM tests use, larger than the 6000 used with a
		// SIM.
		CMainActivity activity = AppHost.launch(20000);
		System.out.println("== main screen");
		for (String line : AppHost.describe(activity.getWindow().getDecorView()))
			System.out.println("  " + line);
		System.out.println("== overlay");
		for (View view : AppHost.overlays())
			for (String line : AppHost.describe(view))
				System.out.println("  " + line);
		System.out.println("== toasts");
		for (String toast : AppHost.toasts())
			System.out.println("  " + toast);
		System.out.println("== log");
		// Only the ProcessLog and TTS tags are printed, so other log traffic stays out of the
		// output.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.tag.equals("ProcessLog") || item.tag.equals("TTS"))
				System.out.println("  " + item.tag + ": " + item.msg);
		AppHost.server.stop();
	}
}
