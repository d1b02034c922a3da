/*
 * Shows the app's title followed by "v" and the package's version name. If the name cannot be
 * read, getVersionName returns "" and nothing follows the "v".
 */
package com.example.pmyihangcj;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.example.util.AppUtils;

/** The app's version name. */
public class CVersionActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);
		((TextView) findViewById(R.id.screen_title)).setText("版本");
		((TextView) findViewById(R.id.screen_text)).setText("一键导航 v" + AppUtils.getVersionName(this));
	}
}
