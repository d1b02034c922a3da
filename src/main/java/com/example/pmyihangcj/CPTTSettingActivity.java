/*
 * Shows only the screen title on the shared text layout; it holds no settings or controls of its
 * own.
 */
package com.example.pmyihangcj;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** The group talk's settings. */
public class CPTTSettingActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);
		((TextView) findViewById(R.id.screen_title)).setText("多人对讲");
	}
}
