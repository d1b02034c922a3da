/*
 * Pairs a local path with its source; toString shows just the file name.
 */
package com.example.model;

/** A piece of music: a local path, and the source it came from. */
public class MusicItem {
	public String path;
	public String source;

	@Override
	public String toString() {
		// Everything after the last slash: "/sdcard/a/song.mp3" gives "song.mp3", and a path with
		// no slash comes back whole, since lastIndexOf gives -1.
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
