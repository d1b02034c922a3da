/*
 * A plain record of one log line; the six-argument constructor copies each value, unchanged, into
 * the public field of the same name.
 */
package com.example.model;

import java.util.Date;

/** One line of the app's log. */
public class LogRecord {
	public int id;
	public Date time;
	public int type;
	public String title;
	public int flag;
	public String detail;

	public LogRecord(int id, Date time, int type, String title, int flag, String detail) {
		this.id = id;
		this.time = time;
		this.type = type;
		this.title = title;
		this.flag = flag;
		this.detail = detail;
	}
}
