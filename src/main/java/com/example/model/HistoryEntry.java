/*
 * Plain record whose public fields callers set directly; nothing here parses dateTime or flags.
 */
package com.example.model;

/** A past destination; dateTime is "yyyy-MM-dd HH:mm", flags' tens digit 1 marks a point of interest. */
public class HistoryEntry {
	public String name;
	public String address;
	public String via;
	public int flags;
	public String dateTime;
}
