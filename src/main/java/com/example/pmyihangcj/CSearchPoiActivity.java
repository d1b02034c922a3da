package com.example.pmyihangcj;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import com.example.history.NavigateHistoryAdapter;
import com.example.store.HistoryStore;

/** Search: past destinations, and a status line of the music, dial and talk states. */
public class CSearchPoiActivity extends Activity {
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
		((ListView) findViewById(R.id.screen_list)).setAdapter(new NavigateHistoryAdapter(HistoryStore.list, this));
		poiHandler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				showStatus();
			}
		};
		showStatus();
	}

	private void showStatus() {
		int music = CMainActivity.mapHelper == null ? 0 : CMainActivity.mapHelper.playMode;
		status.setText("音乐：" + music + "  秘书：" + CMainActivity.callController.dialStatus + "  对讲："
				+ CMainActivity.callService.networkState + "/" + CMainActivity.callService.circuitState
				+ (networkAvailable == 1 ? "  网络可用" : "  网络不可用"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		active = true;
	}

	@Override
	protected void onPause() {
		active = false;
		super.onPause();
	}
}
