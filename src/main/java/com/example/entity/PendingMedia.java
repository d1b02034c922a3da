/*
 * Adds only an id to MediaFile, so the same countdown and play code serves both.
 */
package com.example.entity;

/** Pushed media that waits its turn; one plays at a time, told apart by id. */
public class PendingMedia extends MediaFile {
	public int id;
}
