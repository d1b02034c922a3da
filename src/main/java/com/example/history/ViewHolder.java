/*
 * Only four view fields; the constructor takes the adapter but stores nothing from it.
 */
package com.example.history;

import android.widget.TextView;

/** The text views of one history row, kept in the row's tag. */
class ViewHolder {
	TextView name;
	TextView address;
	TextView date;
	TextView time;

	ViewHolder(NavigateHistoryAdapter adapter) {
	}
}
