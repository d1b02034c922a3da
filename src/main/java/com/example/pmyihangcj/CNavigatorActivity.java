/*
 * Shows the destination, and the via if there is one, of the navigation held in the static
 * request, and offers a button that ends it.
 */
package com.example.pmyihangcj;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.entity.NavRequest;
import com.example.util.NaviState;

/** The running navigation: its destination and via; the button ends it. */
public class CNavigatorActivity extends Activity {
	/**
	 * When null, the screen shows only its title and the end button.
	 */
	static NavRequest request;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);
		((TextView) findViewById(R.id.screen_title)).setText("导航");
		if (request != null)
			((TextView) findViewById(R.id.screen_text)).setText("目的地：" + request.destination
					+ (request.via != null ? "\n途经：" + request.via : ""));
		Button end = (Button) findViewById(R.id.screen_action);
		end.setText("结束导航");
		end.setVisibility(View.VISIBLE);
		end.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The state goes back to idle and the request is dropped before message 1033
				// reaches the navigation service. After that, the main screen's navigate button
				// opens search rather than this screen.
				CMainActivity.naviState = NaviState.IDLE;
				request = null;
				CMainActivity.naviService.getWorkHandler().sendMessage(
						CMainActivity.naviService.getWorkHandler().obtainMessage(1033, ""));
				finish();
			}
		});
	}
}
