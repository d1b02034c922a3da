/*
 * Keeps received short messages in a shared list, newest first, and tracks which are read; count
 * and markRead both walk the whole list.
 */
package com.example.store;

import com.example.model.ShortMessage;

import java.util.ArrayList;

/** The short messages that reached the app, newest first. */
public class MusicStore {
	public static final ArrayList<ShortMessage> list = new ArrayList<ShortMessage>();

	public static synchronized void add(ShortMessage message) {
		list.add(0, message);
	}

	/** How many are unread. */
	public static synchronized int count() {
		int n = 0;
		for (ShortMessage m : list)
			if (!m.read) n++;
		return n;
	}

	public static synchronized void markRead() {
		for (ShortMessage m : list)
			m.read = true;
	}
}
