/*
 * Application for the test host: it does nothing before a test and calls AppHost.end after each
 * test method.
 */
package com.example.pmyihangcj;

import android.app.Application;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

/** The host's application (robolectric.properties): it ends each test's app at the test's end. */
public class HostApp extends Application implements TestLifecycleApplication {
	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
		AppHost.end();
	}
}
