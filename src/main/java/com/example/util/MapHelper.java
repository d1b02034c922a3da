/*
 * Only one MediaPlayer exists at a time. Each play releases the old one, prepares the new one
 * synchronously, records the item and builds a fresh TextView naming it, whose visibility follows
 * mapShown. When a track ends, onCompletion picks the next step from playMode and the item's place
 * in the playlist. Playlist edits ask the music screen to redraw with message 1115, and each send
 * is skipped while its handler is null.
 */
package com.example.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.example.model.MediaItem;
import com.example.model.MusicItem;
import com.example.pmyihangcj.CMainActivity;
import com.example.pmyihangcj.CMusicManageActivity;

import java.util.ArrayList;

/**
 * The app's player and its playlist. playMode: 0 stopped, 1 order play (the playlist on from the
 * item), 2 loop play (the item again); playing the item that plays switches between 1 and 2.
 * currentView shows what plays; it is shown during a talk (showMap) and hidden after (hideMap).
 * Each change of what plays is sent to the main handler as 1126.
 */
public class MapHelper implements MediaPlayer.OnCompletionListener {
	public int playMode = 0;
	public final ArrayList<MusicItem> playlist = new ArrayList<MusicItem>();
	public View currentView;
	private final Context context;
	private MediaPlayer player;
	private MusicItem playing;
	private boolean mapShown = false;

	public MapHelper(Context context) {
		this.context = context;
	}

	public void playMusic(Context context, MusicItem item) {
		// Toggling needs the same path and a mode other than 0. After pausePlayback has set 0,
		// choosing the same item starts it over from the beginning.
		if (playing != null && playing.path.equals(item.path) && playMode != 0) {
			playMode = playMode == 1 ? 2 : 1;
			changed();
			return;
		}
		play(item, 1);
	}

	public void playMedia(Context context, MediaItem item) {
		play(item, 1);
	}

	private void play(MusicItem item, int mode) {
		release();
		try {
			player = new MediaPlayer();
			player.setDataSource(item.path);
			player.setOnCompletionListener(this);
			player.prepare();
			player.start();
			playing = item;
			playMode = mode;
			TextView view = new TextView(context);
			view.setText("正在播放：" + item);
			view.setVisibility(mapShown ? View.VISIBLE : View.GONE);
			currentView = view;
		} catch (Exception e) {
			// Release clears the player, item, mode and view, so a failed start leaves everything
			// stopped, yet changed still reports it.
			Log.i("ProcessLog", "播放失败：" + item.path + " " + e);
			release();
		}
		changed();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// indexOf gives -1 for an item that is not in the playlist, so next is 0 and playback
		// stops. With three items, ending index 1 plays index 2; ending index 2 gives next 3 and
		// stops.
		int next = playlist.indexOf(playing) + 1;
		if (playMode == 2) play(playing, 2);
		else if (next > 0 && next < playlist.size()) play(playlist.get(next), 1);
		else stopAll();
	}

	public void pausePlayback() {
		if (player != null && player.isPlaying()) player.pause();
		playMode = 0;
		changed();
	}

	public void stopAll() {
		release();
		changed();
	}

	private void release() {
		if (player != null) player.release();
		player = null;
		playing = null;
		playMode = 0;
		// The view is dropped with the player, so after a stop showMap and hideMap only record the
		// flag for the next track.
		currentView = null;
	}

	/** Adds an item received from elsewhere. */
	public void addMusicItem(MusicItem item) {
		addToPlaylist(item);
		refreshPlaylist();
	}

	/** Has the music screen show the playlist again. */
	public void refreshPlaylist() {
		if (CMusicManageActivity.musicHandler != null) CMusicManageActivity.musicHandler.sendEmptyMessage(1115);
	}

	public void addToPlaylist(MusicItem item) {
		// Items count as equal by path, so a path that is already listed is never added twice.
		for (MusicItem m : playlist)
			if (m.path.equals(item.path)) return;
		playlist.add(item);
	}

	public void removeFromPlaylist(MusicItem item) {
		// i-- after a remove revisits the index that the next item moved into, so adjacent copies
		// of a path are all removed.
		for (int i = 0; i < playlist.size(); i++)
			if (playlist.get(i).path.equals(item.path)) playlist.remove(i--);
		refreshPlaylist();
	}

	/** Empties the playlist that the user chose. */
	public void clearSelection() {
		playlist.clear();
		refreshPlaylist();
	}

	public void showMap() {
		mapShown = true;
		if (currentView != null) currentView.setVisibility(View.VISIBLE);
	}

	public void hideMap() {
		mapShown = false;
		if (currentView != null) currentView.setVisibility(View.GONE);
	}

	private void changed() {
		if (CMainActivity.handler != null) CMainActivity.handler.sendEmptyMessage(1126);
	}
}
