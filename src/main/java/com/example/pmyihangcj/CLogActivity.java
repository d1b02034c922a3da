/*
 * Builds one plain list row for each LogStore record, with the time and title on the first line
 * and the detail on a second.
 */
package com.example.pmyihangcj;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.model.LogRecord;
import com.example.store.LogStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/** The app's log, newest first. */
public class CLogActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		((TextView) findViewById(R.id.screen_title)).setText("日志");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ArrayList<String> rows = new ArrayList<String>();
		// Rows keep the order of LogStore.list(), which is read once at creation and not
		// refreshed.
		for (LogRecord r : LogStore.list())
			rows.add(format.format(r.time) + "  " + r.title + "\n" + r.detail);
		((ListView) findViewById(R.id.screen_list))
				.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
