/*
 * Builds the music screen from two lists: the files found directly in the shared Music folder, and
 * the playlist held by CMainActivity.mapHelper. Every tap, long press and button only sends a
 * message to CMainActivity.handler, so this screen never edits the playlist itself. When the
 * playlist changes, a message to the static musicHandler redraws it from the same list object.
 * onDestroy clears that handler again.
 */
package com.example.pmyihangcj;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.model.MusicItem;
import com.example.util.MapHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * The device's music, a tap adds it (1121); the playlist, 1115, 1116 and 1121 show it again, a tap
 * plays the item (1102), a long press removes it (1122); 清空 empties it (1105), 停止 stops all (1120).
 */
public class CMusicManageActivity extends Activity {
	/**
	 * Set in onCreate and nulled in onDestroy, so it refers to a screen only while one exists. Any
	 * message, whatever its code, just redraws the playlist.
	 */
	public static Handler musicHandler;
	private ArrayAdapter<MusicItem> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music);
		((TextView) findViewById(R.id.screen_title)).setText("音乐设置");
		// The playlist adapter below reads mapHelper.playlist, so the helper must exist before
		// that line runs.
		if (CMainActivity.mapHelper == null) CMainActivity.mapHelper = new MapHelper(CMainActivity.instance);
		final ArrayList<MusicItem> music = new ArrayList<MusicItem>();
		// listFiles returns null when the folder is missing or unreadable, which leaves the device
		// list empty. Subfolders are skipped, not searched.
		File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).listFiles();
		if (files != null)
			for (File file : files)
				if (file.isFile()) {
					MusicItem item = new MusicItem();
					item.path = file.getPath();
					music.add(item);
				}
		ListView device = (ListView) findViewById(R.id.music_files);
		device.setAdapter(new ArrayAdapter<MusicItem>(this, android.R.layout.simple_list_item_1, music));
		device.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CMainActivity.handler.sendMessage(CMainActivity.handler.obtainMessage(1121, music.get(position)));
			}
		});
		ListView list = (ListView) findViewById(R.id.screen_list);
		// The adapter wraps the shared playlist list itself, not a copy, so changes made elsewhere
		// appear only after notifyDataSetChanged.
		adapter = new ArrayAdapter<MusicItem>(this, android.R.layout.simple_list_item_1, CMainActivity.mapHelper.playlist);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CMainActivity.handler.sendMessage(CMainActivity.handler.obtainMessage(1102, adapter.getItem(position)));
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				CMainActivity.handler.sendMessage(CMainActivity.handler.obtainMessage(1122, adapter.getItem(position)));
				return true;
			}
		});
		findViewById(R.id.music_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CMainActivity.handler.sendEmptyMessage(1105);
			}
		});
		findViewById(R.id.music_stop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CMainActivity.handler.sendEmptyMessage(1120);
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
