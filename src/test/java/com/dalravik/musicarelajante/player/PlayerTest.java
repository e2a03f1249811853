/*
 * Robolectric tests of the Player screen and PlayerService, reached from the splash, a folder tap
 * and SoundGrid's player button. The service is built from the intent the screen started, and each
 * later intent is passed to it by hand through startCommand, so a tap has effect only once its
 * intent is run. State is shared through statics: the tests read PlayerService.mediaPlayer and
 * currentIndex directly, and the notification posted under id 14566. Every player reports 10
 * seconds, which the seek, time and progress checks rely on.
 */
package com.dalravik.musicarelajante.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalravik.musicarelajante.Base;
import com.dalravik.musicarelajante.R;
import com.dalravik.musicarelajante.SoundGrid;
import com.dalravik.musicarelajante.SplashScreen;
import com.dalravik.musicarelajante.b.AppUtils;
import com.dalravik.musicarelajante.b.Config;
import com.dalravik.musicarelajante.b.Song;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private Application app;
	private ActivityController<Player> controller;
	private Player player;
	private ServiceController<PlayerService> service;

	@Before
	public void openPlayer() {
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 0));
		Robolectric.buildActivity(SplashScreen.class).setup();
		openFolder(0);
		// Runs the service with the intent the Player screen started, as start id 1; stopService
		// destroys it after each test.
		service = Robolectric.buildService(PlayerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	/** Base's folder tap, then SoundGrid's player button. */
	private void openFolder(int folder) {
		Base base = Robolectric.buildActivity(Base.class).setup().get();
		((android.widget.GridView) base.findViewById(R.id.gridview)).performItemClick(null, folder, 0);
		// Each screen is built from the intent the previous one queued, so the Player gets the
		// folder picked here.
		SoundGrid grid = Robolectric.buildActivity(SoundGrid.class, shadowOf(app).getNextStartedActivity()).setup().get();
		grid.findViewById(R.id.btnplayer).performClick();
		controller = Robolectric.buildActivity(Player.class, shadowOf(app).getNextStartedActivity()).setup();
		player = controller.get();
	}

	@After
	public void stopService() {
		service.destroy();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap on a song of the list panel, with the service run from the intent it sent. */
	private void playSong(int position) {
		player.findViewById(R.id.listsong_btn).performClick();
		idle();
		ListView songs = (ListView) player.findViewById(R.id.listsong_listview);
		songs.performItemClick(songs.getChildAt(position), position, 0);
		// The song tap only queues an intent; running it through startCommand makes the service
		// play.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
	}

	private void tap(int id) {
		player.findViewById(id).performClick();
		idle();
	}

	private int image(int id) {
		return shadowOf(((ImageView) player.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String url(String file) {
		return url("bosque", file);
	}

	private static String url(String folder, String file) {
		// Spaces become %20, as in the URLs the service plays.
		return Config.baseUrl + "relajante/" + folder + "/" + file.replace(" ", "%20");
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The player posts its notification under id 14566; null when none is posted.
		return shadowOf(manager).getNotification(14566);
	}

	@Test
	public void songListSlidesInAndATapPlaysTheSong() {
		View list = player.findViewById(R.id.list_song_layout);
		assertEquals(View.INVISIBLE, list.getVisibility());
		tap(R.id.listsong_btn);
		assertEquals(View.VISIBLE, list.getVisibility());
		// The list shows at once, but the player screen hides only after a second of animation
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.INVISIBLE, player.findViewById(R.id.playerScreen).getVisibility());
		ListView songs = (ListView) player.findViewById(R.id.listsong_listview);
		assertEquals(3, songs.getCount());
		assertEquals("Wind in the Trees", ((TextView) songs.getChildAt(2).findViewById(R.id.songTitle)).getText());
		tap(R.id.back_btn);
		assertEquals(View.VISIBLE, player.findViewById(R.id.playerScreen).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.INVISIBLE, list.getVisibility());

		playSong(1);
		// Position 1 plays bosque's Forest Rain from the server and updates the title, the pause
		// icon and an ongoing notification.
		assertEquals(DataSource.toDataSource(url("forest_rain.ogg")), shadowOf(PlayerService.mediaPlayer).getDataSource());
		assertTrue(PlayerService.mediaPlayer.isPlaying());
		assertEquals("Forest Rain", ((TextView) player.findViewById(R.id.song_title_txt)).getText());
		assertEquals(R.drawable.ic_media_pause, image(R.id.btn_play_imageview));
		SeekBar progress = (SeekBar) player.findViewById(R.id.song_playing_progressbar);
		assertEquals(0, progress.getProgress());
		// The seek bar counts percent, from 0 to 100.
		assertEquals(100, progress.getMax());
		assertEquals("Forest Rain", notification().extras.getString(Notification.EXTRA_TITLE));
		assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
	}

	@Test
	public void playPauseTogglesAndDoesNothingWithNoSong() {
		// With no song loaded, play leaves the player stopped and the icon at play.
		tap(R.id.btn_play_imageview);
		assertFalse(PlayerService.mediaPlayer.isPlaying());
		assertEquals(R.drawable.ic_media_play, image(R.id.btn_play_imageview));
		playSong(0);
		tap(R.id.btn_play_imageview);
		assertFalse(PlayerService.mediaPlayer.isPlaying());
		assertEquals(R.drawable.ic_media_play, image(R.id.btn_play_imageview));
		tap(R.id.btn_play_imageview);
		assertTrue(PlayerService.mediaPlayer.isPlaying());
		assertEquals(R.drawable.ic_media_pause, image(R.id.btn_play_imageview));
	}

	@Test
	public void nextAndPreviousWrapAndSeeksStayInsideTheSong() {
		playSong(2);
		// From the last song, next wraps to index 0, and previous from 0 wraps back to 2.
		tap(R.id.btn_next_imageview);
		assertEquals(0, PlayerService.currentIndex);
		assertEquals(DataSource.toDataSource(url("birds at dawn.ogg")), shadowOf(PlayerService.mediaPlayer).getDataSource());
		tap(R.id.btn_previous_imageview);
		assertEquals(2, PlayerService.currentIndex);
		assertEquals(DataSource.toDataSource(url("wind in the trees.ogg")), shadowOf(PlayerService.mediaPlayer).getDataSource());

		PlayerService.mediaPlayer.seekTo(3000);
		// Backward from 3000 ms stops at 0 instead of going negative; forward then adds 5000.
		tap(R.id.btn_backward_imagview);
		assertEquals(0, PlayerService.mediaPlayer.getCurrentPosition());
		tap(R.id.btn_forward_imageview);
		assertEquals(5000, PlayerService.mediaPlayer.getCurrentPosition());
		PlayerService.mediaPlayer.seekTo(8000);
		idle();
		// Forward from 8000 ms stops at the 10000 ms end; with no idle, the seek is still pending.
		player.findViewById(R.id.btn_forward_imageview).performClick();
		assertEquals(10000, shadowOf(PlayerService.mediaPlayer).getPendingSeek());
	}

	@Test
	public void repeatAndShuffleExcludeEachOtherAndRuleTheNextSong() {
		playSong(1);
		tap(R.id.btnRepeat);
		assertEquals("Repeat is ON", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.btn_repeat_focused, image(R.id.btnRepeat));
		// With repeat on, completion keeps index 1 and plays the song again.
		shadowOf(PlayerService.mediaPlayer).invokeCompletionListener();
		assertEquals(1, PlayerService.currentIndex);
		assertTrue(PlayerService.mediaPlayer.isPlaying());

		// Turning shuffle on turns repeat off, and completion then picks any of the three indexes.
		tap(R.id.btnShuffle);
		assertEquals("Shuffle is ON", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.btn_shuffle_focused, image(R.id.btnShuffle));
		assertEquals(R.drawable.btn_repeat, image(R.id.btnRepeat));
		shadowOf(PlayerService.mediaPlayer).invokeCompletionListener();
		assertTrue(PlayerService.currentIndex >= 0 && PlayerService.currentIndex < 3);
		assertTrue(PlayerService.mediaPlayer.isPlaying());

		tap(R.id.btnShuffle);
		assertEquals("Shuffle is OFF", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.btn_shuffle, image(R.id.btnShuffle));
		playSong(2);
		// With both off, completion of the last song wraps to index 0.
		shadowOf(PlayerService.mediaPlayer).invokeCompletionListener();
		assertEquals(0, PlayerService.currentIndex);
	}

	@Test
	public void seekBarFollowsThePlayerAndReleasingItSeeks() {
		playSong(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		// After 2.5 s of looper time the expected values are 0:02 and 20 percent, which is 2000 of
		// 10000 ms.
		assertEquals("0:10", ((TextView) player.findViewById(R.id.total_time_txt)).getText().toString());
		assertEquals("0:02", ((TextView) player.findViewById(R.id.current_time_txt)).getText().toString());
		SeekBar progress = (SeekBar) player.findViewById(R.id.song_playing_progressbar);
		assertEquals(20, progress.getProgress());
		progress.setProgress(50);
		// Releasing the bar at 50 percent seeks to half of 10000 ms.
		shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
		idle();
		assertEquals(5000, PlayerService.mediaPlayer.getCurrentPosition());
	}

	@Test
	public void leavingStopsTheServiceOnlyWhenNothingPlays() {
		playSong(0);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing notifications first shows that the one found after leaving was posted again,
		// and the service keeps running.
		manager.cancelAll();
		controller.pause().stop().destroy();
		assertNotNull(notification());
		assertNull(shadowOf(app).getNextStoppedService());

		controller = Robolectric.buildActivity(Player.class).setup();
		player = controller.get();
		// A Player built with no intent restarts the service as start id 3, and shows the current
		// song, Birds at Dawn.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
		assertEquals("Birds at Dawn", ((TextView) player.findViewById(R.id.song_title_txt)).getText());
		// Once paused, leaving clears the notification and stops the service.
		tap(R.id.btn_play_imageview);
		controller.pause().stop().destroy();
		assertNull(notification());
		assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void aPlayerOpenedForAnotherFolderPlaysFromItsList() {
		playSong(0);
		controller.pause().stop().destroy();
		openFolder(1);
		// A Player opened for the second folder, chillout, shows the current song until a song
		// from its own list is played.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
		assertEquals("Birds at Dawn", ((TextView) player.findViewById(R.id.song_title_txt)).getText());
		playSong(1);
		assertEquals(DataSource.toDataSource(url("chillout", "night drive.ogg")), shadowOf(PlayerService.mediaPlayer).getDataSource());
		assertEquals("Night Drive", ((TextView) player.findViewById(R.id.song_title_txt)).getText());
	}

	@Test
	public void aRestartBySystemWithNoIntentAndNoScreenPlaysNothing() {
		// As in a new process, where the Player screen has made no views.
		Player.progressBar = null;
		// With progressBar null, a retry restart that passes no intent leaves the index at -1 and
		// nothing playing.
		service.get().onStartCommand(null, Service.START_FLAG_RETRY, 3);
		assertEquals(-1, PlayerService.currentIndex);
		assertFalse(PlayerService.mediaPlayer.isPlaying());
	}

	@Test
	public void timeHelperRoundsToWholeSeconds() {
		TimeHelper time = new TimeHelper();
		// 3725000 ms is 1 h 2 min 5 s, and 9999 ms drops to 0:09. 50 percent of 185 whole seconds
		// is 92.5, kept as 92000 ms. 61 of 185 seconds is 32.97 percent, kept as 32.
		assertEquals("1:2:05", time.formatTime(3725000));
		assertEquals("0:09", time.formatTime(9999));
		assertEquals(92000, time.percentToPosition(50, 185500));
		assertEquals(32, time.positionToPercent(61900, 185500));
	}

	@Test
	public void songLoaderEncodesSpacesInThePath() {
		// Setting AppUtils.songs directly lets the loader run without a screen; deep gong.ogg
		// becomes deep%20gong.ogg under relajante/gong.
		AppUtils.songs = Arrays.asList(new Song("Deep Gong", "", "", "Tibetan", "deep gong.ogg", "none"));
		assertEquals(Config.baseUrl + "relajante/gong/deep%20gong.ogg",
				new SongLoader("gong").loadSongs().get(0).get("songPath"));
	}
}
