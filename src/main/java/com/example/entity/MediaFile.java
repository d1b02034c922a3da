/*
 * Gson fills these from pushed media data; countdowns show name, and playback reads path and
 * source.
 */
package com.example.entity;

/** A media file pushed to the app, played after a countdown. */
public class MediaFile {
	public String name;
	public String path;
	public String source;
}
