/*
 * Shows an incoming call's caller name and number from the intent extras, and appends the network
 * state to the number whenever its handler gets a message. It registers itself as
 * CMainActivity.callPage on create and clears that on destroy, so the page can be reached only
 * while it exists.
 */
package com.example.pmyihangcj;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

/** A call from a fan: the name and number it is given; 1053 and 1127 show the network state. */
public class CCallActivity extends Activity implements CMainActivity.Page {
	/** -1 while no call. */
	public int callId = -1;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);
		((TextView) findViewById(R.id.screen_title)).setText("来电：" + getIntent().getStringExtra("UserName"));
		final TextView status = (TextView) findViewById(R.id.screen_text);
		status.setText(getIntent().getStringExtra("MSISDN"));
		handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Any 1053 counts as available, otherwise arg1 0 does; a 1127 with arg1 1 shows
				// the network as unavailable.
				boolean up = msg.what == 1053 || msg.arg1 == 0;
				status.setText(getIntent().getStringExtra("MSISDN") + (up ? "  网络可用" : "  网络不可用"));
			}
		};
		CMainActivity.callPage = this;
	}

	@Override
	protected void onDestroy() {
		CMainActivity.callPage = null;
		super.onDestroy();
	}

	@Override
	public Handler getHandler() {
		return handler;
	}
}
