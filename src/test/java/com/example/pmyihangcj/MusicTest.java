/*
 * Robolectric tests of music playback that post numbered messages with MusicItem or PendingMedia
 * objects to CMainActivity's handler. They then read the overlay's music icon, the text view in
 * mapHelper.currentView, toasts, started intents and the shadow media players. start gives the
 * device a media store that knows A, B and C as 60-second files and records every MediaPlayer the
 * app creates. send runs the app for 100 ms after each message, so the next assertion sees it
 * handled. Steps within a test depend on earlier ones, such as resending the playing item to
 * switch to loop play.
 */
package com.example.pmyihangcj;

import static com.example.pmyihangcj.AppHost.drawableOf;
import static com.example.pmyihangcj.AppHost.overlay;
import static com.example.pmyihangcj.AppHost.run;
import static com.example.pmyihangcj.AppHost.started;
import static com.example.pmyihangcj.AppHost.tap;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.example.entity.PendingMedia;
import com.example.model.MusicItem;
import com.example.util.AppConfig;
import com.example.util.AppUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
	/**
	 * Only these three paths get media info in start; any other path, such as broken.mp3, stays
	 * unknown to ShadowMediaPlayer.
	 */
	static final String A = "/sdcard/music/a.mp3", B = "/sdcard/music/b.mp3", C = "/sdcard/music/c.mp3";
	/**
	 * installDuomi installs this package and makes it resolve a VIEW intent for one source URI.
	 */
	static final String DUOMI = "com.duomi.android";
	/**
	 * Filled in creation order by the create listener set in start, so player() is the newest
	 * instance.
	 */
	final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Test
	public void musicPlaysAndTheOverlayIconShowsTheModeAndPausesIt() throws Exception {
		start();
		MusicItem a = item(A, null);
		// The first 1102 for an item plays it in order-play mode.
		send(1102, a);
		assertTrue(player().isPlaying());
		assertTrue(CMainActivity.mapHelper.currentView.isAttachedToWindow());
		assertEquals(R.drawable.tooltip_music_orderplay, icon());
		send(1102, a); // the item that plays: loop play
		assertEquals(R.drawable.tooltip_music_loopplay, icon());
		// Tapping the music control pauses the player and switches the icon to the stop drawable.
		tap(overlay(R.id.music));
		assertFalse(player().isPlaying());
		assertEquals(R.drawable.tooltip_music_stop, icon());
		// A wma item with a source is not played by MediaPlayer; it is handed over to the external
		// package.
		MusicItem wma = item("/sdcard/music/c.wma", "duomi://song/7");
		send(1102, wma);
		// With the package not installed there is only the install prompt and no VIEW intent.
		assertEquals("请安装 “多米” 音乐播放器 ，来进行音乐播放。", ShadowToast.getTextOfLatestToast());
		assertNull(started(Intent.ACTION_VIEW));
		// Once the resolver exists for this exact source URI, the same message starts a VIEW
		// intent aimed at DUOMI with the source as its data.
		installDuomi(wma.source);
		send(1102, wma);
		Intent view = started(Intent.ACTION_VIEW);
		assertEquals(DUOMI, view.getPackage());
		assertEquals("duomi://song/7", view.getDataString());
	}

	@Test
	public void playlistOnTheMusicScreen() throws Exception {
		start();
		// The more menu's music_setting entry starts the manage screen, and its intent is reused
		// below to build it twice.
		tap(overlay(R.id.menu));
		tap(overlay(R.id.music_setting));
		Intent intent = started("CMusicManageActivity");
		ListView files = Robolectric.buildActivity(CMusicManageActivity.class, intent).setup().get().findViewById(R.id.music_files);
		assertEquals(0, files.getCount()); // an empty Music folder
		// The files are created only after the first build, so the screen must be built again at
		// 107 to list them.
		for (String name : asList("a.mp3", "b.mp3")) {
			File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), name);
			file.createNewFile();
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		CMusicManageActivity screen = Robolectric.buildActivity(CMusicManageActivity.class, intent).setup().get();
		ListView list = screen.findViewById(R.id.screen_list);
		files = screen.findViewById(R.id.music_files);
		// The file list order is not fixed, so a.mp3's row is looked up; with exactly two rows
		// b.mp3 is at 1 - a, e.g. a = 1 puts b at 0.
		int a = texts(files).indexOf("a.mp3");
		files.performItemClick(files.getChildAt(a), a, a);
		run(100);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		assertEquals(asList("a.mp3"), texts(list));
		// No run here: the 100 ms that send runs next also handles this click.
		files.performItemClick(files.getChildAt(1 - a), 1 - a, 1 - a);
		// 1104 with an item appends it to the playlist, the way a received song arrives.
		send(1104, item(C, null)); // received
		assertEquals(asList("a.mp3", "b.mp3", "c.mp3"), texts(list));
		list.performItemClick(list.getChildAt(1), 1, 1);
		run(100);
		assertEquals("正在播放：b.mp3", playing());
		assertEquals(R.drawable.tooltip_music_orderplay, icon());
		// A long click on row 0 removes a.mp3 from the playlist.
		list.getChildAt(0).performLongClick();
		run(100);
		assertEquals(asList("b.mp3", "c.mp3"), texts(list));
		CMainActivity.mapHelper.addToPlaylist(item(A, null)); // changed elsewhere, then refreshed
		// 1104 with null only reloads the list from mapHelper's playlist, which picks up the add
		// above.
		send(1104, null);
		assertEquals(asList("b.mp3", "c.mp3", "a.mp3"), texts(list));
		// Stop releases the player (state END), clears currentView and shows the stop icon.
		screen.findViewById(R.id.music_stop).performClick();
		run(100);
		assertNull(playing());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player()).getState());
		assertEquals(R.drawable.tooltip_music_stop, icon());
		screen.findViewById(R.id.music_clear).performClick();
		run(100);
		assertEquals(asList(), texts(list));
	}

	@Test
	public void pushedMediaCountsDownThenPlaysAndASecondPendingOneWaits() throws Exception {
		start();
		// arg1 is the countdown length in seconds; the text uses the name media() derived, here a.
		send(1114, 3, media(0, A)); // a MediaFile
		assertEquals("即将播放：a (3)秒", countdown());
		run(3000);
		assertNull(countdown());
		assertEquals("正在播放：a.mp3", playing());
		// No countdown tick remains queued once the media plays.
		assertFalse(CMainActivity.handler.hasMessages(1114));
		PendingMedia first = media(1, B), second = media(2, C);
		// The second 1117 arrives while the first is pending, so pendingMedia keeps the first one
		// and its countdown starts at 5.
		send(1117, AppConfig.PENDING_START, first);
		send(1117, AppConfig.PENDING_START, second);
		assertSame(first, CMainActivity.pendingMedia);
		assertEquals("即将播放：b (5)秒", countdown());
		run(5000);
		assertEquals("正在播放：b.mp3", playing());
		// The second item is not taken at once; it becomes pending only on its retry one second
		// later.
		assertNull(CMainActivity.pendingMedia);
		run(1000); // the second one's retry
		assertSame(second, CMainActivity.pendingMedia);
		run(5000);
		assertEquals("正在播放：c.mp3", playing());
		assertNull(CMainActivity.pendingMedia);
		run(1000);
		// With both played, no retry message is left.
		assertFalse(CMainActivity.handler.hasMessages(1117));
	}

	@Test
	public void aTalkShowsWhatPlaysAndHidesItAfter() throws Exception {
		start();
		send(1102, item(A, null));
		// Outside a talk the playing view exists but stays GONE.
		assertEquals(View.GONE, CMainActivity.mapHelper.currentView.getVisibility());
		CMainActivity.callService.stage = 0; // a talk over the network, as the talk worker has it
		CMainActivity.callService.networkState = 1;
		// 1041 reads the talk state; stage 0 with networkState 1 shows the view.
		send(1041, null);
		assertEquals(View.VISIBLE, CMainActivity.mapHelper.currentView.getVisibility());
		send(1102, item(B, null)); // a new song during the talk shows too
		assertEquals(View.VISIBLE, CMainActivity.mapHelper.currentView.getVisibility());
		// networkState 0 ends the talk, so the next 1041 hides the view.
		CMainActivity.callService.networkState = 0;
		send(1041, null);
		assertEquals(View.GONE, CMainActivity.mapHelper.currentView.getVisibility());
	}

	@Test
	public void whichPlayerTakesAFile() throws Exception {
		// The extension comes from the file name after its last dot and is lowercased:
		// "/sdcard/a.mp3.wma" gives "wma", and a dot only in a directory, as in
		// "/sdcard/my.music/song", gives "".
		assertEquals("mp3", AppUtils.getExtension("/sdcard/a.MP3"));
		assertEquals("wma", AppUtils.getExtension("/sdcard/a.mp3.wma"));
		assertEquals("", AppUtils.getExtension("/sdcard/my.music/song"));
		assertEquals("", AppUtils.getExtension("song"));
		assertEquals("", AppUtils.getExtension(null));
		// No install is needed for a null source or for the http source shown.
		assertFalse(AppUtils.needsDuomiInstall(AppHost.app(), null));
		assertFalse(AppUtils.needsDuomiInstall(AppHost.app(), "http://music.example/a.wma"));
		start();
		installDuomi("duomi://song/7");
		// The path has no extension of its own and no source, so nothing is handed over and
		// mapHelper stays null.
		send(1102, item("/sdcard/music/my.mp3/song", null)); // local, no source: nothing to hand over
		assertNull(started(Intent.ACTION_VIEW));
		assertNull(CMainActivity.mapHelper);
	}

	@Test
	public void aSongThatEndsGoesOnByThePlayModeAndOneThatFailsLeavesThePlayerStopped() throws Exception {
		start();
		MusicItem a = item(A, null);
		// 1121 adds to the playlist without playing, so the list is a, b.
		send(1121, a);
		send(1121, item(B, null));
		send(1102, a); // order play: the playlist on from a, then stop
		// Each run(60000) lets one 60-second song end: order play moves from a to b, then stops
		// after b, the last.
		run(60000);
		assertEquals("正在播放：b.mp3", playing());
		run(60000);
		assertNull(playing());
		// Playing a and then sending a again switches to loop play, so a restarts when it ends.
		send(1102, a);
		send(1102, a); // loop play: a again
		run(60000);
		assertEquals("正在播放：a.mp3", playing());
		assertTrue(player().isPlaying());
		// Kept to check that a failing song takes the shown view off the window.
		View shown = CMainActivity.mapHelper.currentView;
		send(1102, item("/sdcard/music/broken.mp3", null)); // not a media file the device knows
		assertNull(playing());
		assertFalse(shown.isAttachedToWindow());
		assertEquals(R.drawable.tooltip_music_stop, icon());
	}

	// The host's part: a device whose media store knows the songs, and the app launched on it.
	void start() throws Exception {
		// true gives a phone with a SIM, as ScreensTest's device(false) case shows.
		AppHost.device(true);
		for (String path : asList(A, B, C))
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Set before launch so every player the app creates lands in players.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		AppHost.launch(6000);
	}

	void installDuomi(String source) {
		ShadowPackageManager pm = shadowOf(AppHost.app().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = DUOMI;
		pm.installPackage(info);
		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = DUOMI;
		player.activityInfo.name = DUOMI + ".Player";
		// Registered only for a VIEW intent with this exact URI and package, so other sources do
		// not resolve.
		pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(source)).setPackage(DUOMI), player);
	}

	/**
	 * Builds an item with only path and source set; a null source marks a local file.
	 */
	static MusicItem item(String path, String source) {
		MusicItem item = new MusicItem();
		item.path = path;
		item.source = source;
		return item;
	}

	static PendingMedia media(int id, String path) {
		PendingMedia media = new PendingMedia();
		media.path = path;
		// The name is the file name without its extension: "/sdcard/music/a.mp3" gives "a"; the
		// path needs a dot after its last slash.
		media.name = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
		media.id = id;
		return media;
	}

	static void send(int what, Object obj) { send(what, 0, obj); }

	/**
	 * The 100 ms run lets the message and what it posts right away be handled before the caller
	 * asserts.
	 */
	static void send(int what, int arg1, Object obj) {
		CMainActivity.handler.sendMessage(CMainActivity.handler.obtainMessage(what, arg1, 0, obj));
		run(100);
	}

	/**
	 * Needs at least one created player.
	 */
	MediaPlayer player() { return players.get(players.size() - 1); }

	/**
	 * Null when the app has no playing view, e.g. after stop or a failed song.
	 */
	static String playing() {
		View view = CMainActivity.mapHelper.currentView;
		return view == null ? null : ((TextView) view).getText().toString();
	}

	static int icon() { return drawableOf((ImageView) overlay(R.id.music)); }

	/**
	 * Looks through all overlay windows for a TextView with the countdown prefix and returns null
	 * once none shows.
	 */
	static String countdown() {
		for (View view : AppHost.overlays())
			if (view instanceof TextView && ((TextView) view).getText().toString().startsWith("即将播放"))
				return ((TextView) view).getText().toString();
		return null;
	}

	/**
	 * Reads only the rows laid out as children, which covers these short lists.
	 */
	static List<String> texts(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			out.add(((TextView) list.getChildAt(i)).getText().toString());
		return out;
	}
}
