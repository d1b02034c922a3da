/*
 * Lists the stored short messages, newest first, as sender, time and text. It then marks them all
 * read and hides the main screen's new-message icon. If CBootService.handler is set, it also sends
 * that handler message 1145.
 */
package com.example.pmyihangcj;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.cj.CBootService;
import com.example.model.ShortMessage;
import com.example.store.MusicStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/** The short messages; opening it marks them read and hides the new-message dots. */
public class CShortNewsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		((TextView) findViewById(R.id.screen_title)).setText("简讯");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		ArrayList<String> rows = new ArrayList<String>();
		// Each row holds the sender, two spaces and the time to the minute, then the text on a
		// second line.
		for (ShortMessage m : MusicStore.list)
			rows.add(m.sender + "  " + format.format(m.time) + "\n" + m.text);
		((ListView) findViewById(R.id.screen_list))
				.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		// The rows are already copied as strings, so marking the messages read here does not
		// change what is shown.
		MusicStore.markRead();
		if (CMainActivity.newMessageIcon != null) CMainActivity.newMessageIcon.setVisibility(View.GONE);
		if (CBootService.handler != null) CBootService.handler.sendEmptyMessage(1145);
	}
}
