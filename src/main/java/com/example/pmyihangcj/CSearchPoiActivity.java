/*
 * Lists past destinations from HistoryStore and turns a tapped one into a navigation request sent
 * to CMainActivity.handler. Other code can redraw the status line through the static poiHandler.
 * It can also tell from active whether this screen is in front. Each time the status line is
 * redrawn, it reads shared state from CMainActivity's helpers and the networkAvailable flag.
 */
package com.example.pmyihangcj;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.entity.NavRequest;
import com.example.history.NavigateHistoryAdapter;
import com.example.model.HistoryEntry;
import com.example.store.HistoryStore;

/**
 * Search: past destinations, a tap navigates to one (1135), and a status line of the music, dial and
 * talk states.
 */
public class CSearchPoiActivity extends Activity {
	/**
	 * True only between onResume and onPause.
	 */
	public static boolean active = false;
	public static Handler poiHandler;
	/** 1 while the network is available (1011), 0 when not (1012). */
	public static int networkAvailable = 0;
	private TextView status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		((TextView) findViewById(R.id.screen_title)).setText("搜索");
		status = (TextView) findViewById(R.id.screen_status);
		ListView list = (ListView) findViewById(R.id.screen_list);
		list.setAdapter(new NavigateHistoryAdapter(HistoryStore.list, this));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter hands back HistoryEntry items; only their name and via are copied
				// into the new request.
				HistoryEntry entry = (HistoryEntry) parent.getItemAtPosition(position);
				NavRequest request = new NavRequest();
				request.destination = entry.name;
				request.via = entry.via;
				CMainActivity.handler.sendMessage(CMainActivity.handler.obtainMessage(1135, request));
			}
		});
		// Any message, whatever its code, just redraws the status line on the main thread.
		poiHandler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				showStatus();
			}
		};
		showStatus();
	}

	private void showStatus() {
		// A missing mapHelper shows 0 for the music mode instead of failing.
		int music = CMainActivity.mapHelper == null ? 0 : CMainActivity.mapHelper.playMode;
		status.setText("音乐：" + music + "  秘书：" + CMainActivity.callController.dialStatus + "  对讲："
				+ CMainActivity.callService.networkState + "/" + CMainActivity.callService.circuitState
				+ (networkAvailable == 1 ? "  网络可用" : "  网络不可用"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		active = true;
		// a tap on the history put its entry on top again
		((NavigateHistoryAdapter) ((ListView) findViewById(R.id.screen_list)).getAdapter()).notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		active = false;
		super.onPause();
	}
}
