package com.example.pmyihangcj;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.model.MusicItem;
import com.example.util.MapHelper;

/** The playlist; 1115, 1116 and 1121 show it again, a tap plays the item (1102). */
public class CMusicManageActivity extends Activity {
	public static Handler musicHandler;
	private ArrayAdapter<MusicItem> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		((TextView) findViewById(R.id.screen_title)).setText("音乐设置");
		if (CMainActivity.mapHelper == null) CMainActivity.mapHelper = new MapHelper(CMainActivity.instance);
		ListView list = (ListView) findViewById(R.id.screen_list);
		adapter = new ArrayAdapter<MusicItem>(this, android.R.layout.simple_list_item_1, CMainActivity.mapHelper.playlist);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CMainActivity.handler.sendMessage(CMainActivity.handler.obtainMessage(1102, adapter.getItem(position)));
			}
		});
		musicHandler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				adapter.notifyDataSetChanged();
			}
		};
	}

	@Override
	protected void onDestroy() {
		musicHandler = null;
		super.onDestroy();
	}
}
