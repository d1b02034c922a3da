/*
 * Shows the shared text layout with its title set and nothing else; no fan list is loaded.
 */
package com.example.pmyihangcj;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** The user's fans. */
public class CFansActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);
		((TextView) findViewById(R.id.screen_title)).setText("粉丝");
	}
}
