/*
 * Only shows the shared text layout with its title set; there is nothing to download from here.
 */
package com.example.pmyihangcj;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Offline maps: the navigation engine's, which is not part of the app here. */
public class CDownloadActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);
		((TextView) findViewById(R.id.screen_title)).setText("离线地图");
	}
}
