/*
 * Keeps past destinations in one shared list; add inserts at index 0, so the newest entry always
 * comes first.
 */
package com.example.store;

import com.example.model.HistoryEntry;

import java.util.ArrayList;

/** Past destinations, newest first. */
public class HistoryStore {
	public static final ArrayList<HistoryEntry> list = new ArrayList<HistoryEntry>();

	public static synchronized void add(HistoryEntry entry) {
		list.add(0, entry);
	}
}
