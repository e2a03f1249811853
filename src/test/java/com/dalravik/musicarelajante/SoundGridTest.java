/*
 * Robolectric tests of the folder screen, SoundGrid, opened the way a user reaches it: splash,
 * then a tap on Base's first folder, bosque. Audio comes from AudioServer, AsyncTasks run inline,
 * and every ShadowMediaPlayer reports a 10-second length and is recorded in players, so a test can
 * reach the player each tap created by its index. Row buttons, the genre dialog, the options
 * dialog and the menu are driven through the views. HostProvider answers MediaStore or contacts
 * calls in the tests that register it, and await polls for work finished on other threads.
 */
package com.dalravik.musicarelajante;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalravik.musicarelajante.adapter.CheckBoxAdapter;
import com.dalravik.musicarelajante.adapter.SongListAdapter;
import com.dalravik.musicarelajante.b.AppUtils;
import com.dalravik.musicarelajante.b.Config;
import com.dalravik.musicarelajante.b.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SoundGridTest {
	private ActivityController<SoundGrid> controller;
	private SoundGrid grid;
	/**
	 * Every MediaPlayer created since openFolder cleared the list, in creation order, so index n
	 * is the player made by the (n+1)th start in a test.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	/** MediaStore and the contacts app, as the device holds them. */
	public static class HostProvider extends ContentProvider {
		/**
		 * Each insert is kept so that the returned Uri ends in its 1-based position: the first
		 * gives .../1, the second .../2.
		 */
		final List<ContentValues> inserts = new ArrayList<ContentValues>();
		final List<Uri> updated = new ArrayList<Uri>();
		final List<ContentValues> updates = new ArrayList<ContentValues>();

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "audio/ogg"; }
		@Override public synchronized Uri insert(Uri uri, ContentValues values) {
			inserts.add(values);
			return Uri.withAppendedPath(uri, String.valueOf(inserts.size()));
		}
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "display_name", "has_phone_number"});
			// With no selection the _id is the Uri's last segment; with one, it is "1" followed by
			// the first argument, so contact 7 gives raw id 17.
			cursor.addRow(new Object[] {selection == null ? uri.getLastPathSegment() : "1" + args[0], "Ana", 1});
			return cursor;
		}
		/**
		 * Records each Uri and its values at matching indexes and reports one row changed.
		 */
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
			updated.add(uri);
			updates.add(values);
			return 1;
		}
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
	}

	@Before
	public void openFolder() throws Exception {
		// Config.baseUrl must point at the audio server before any song URL is built.
		AudioServer.start();
		// AsyncTasks then run on the thread that starts them; only callbacks posted to the looper
		// still need idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every data source reports 10000 ms, the duration later written to MediaStore.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Robolectric.buildActivity(SplashScreen.class).setup();
		Base base = Robolectric.buildActivity(Base.class).setup().get();
		((android.widget.GridView) base.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Base's tap on position 0 queued this intent, so the folder is bosque.
		controller = Robolectric.buildActivity(SoundGrid.class, intent).setup();
		grid = controller.get();
		// Drops whatever setup started for a result, and later the players setup made, so the
		// tests see only what their own taps cause.
		shadowOf(grid).getNextStartedActivityForResult();
		players.clear();
	}

	/**
	 * Runs the main looper's queued tasks, such as list layout and posted player callbacks.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 200 times at 50 ms, about ten seconds, then fails if the work is still not done.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Idles first so the list has laid out its rows; position is an index among the visible
	 * children.
	 */
	private View row(int position) {
		idle();
		return ((ListView) grid.findViewById(R.id.soundGrid_listView)).getChildAt(position);
	}

	private String title(int position) {
		return ((TextView) row(position).findViewById(R.id.txtListaperso)).getText().toString();
	}

	/**
	 * Resource id the drawable was built from, which tells the play, stop and menu icons apart.
	 */
	private static int resId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	private static File storageFolder() {
		return new File(Environment.getExternalStorageDirectory(), Config.storageFolder);
	}

	/** A tap on the action bar's menu item. */
	private void pick(int id) {
		// Uses the menu SoundGrid keeps in its menu field, so the action is handled as a real item
		// selection.
		grid.menu.performIdentifierAction(id, 0);
	}

	/**
	 * The option index follows the order the tests use: 0 ringtone, 1 notification, 2 alarm, 3
	 * contact, 4 download, 5 share.
	 */
	private void chooseOption(int position, int option) {
		row(position).findViewById(R.id.button_play).performClick();
		Dialog options = ShadowDialog.getLatestDialog();
		((ListView) options.findViewById(R.id.dialog_listview)).performItemClick(null, option, 0);
	}

	@Test
	public void folderListsItsSongsUnderItsLabelAndCoverAndHomeCloses() {
		// The title joins the folder label and the song count, and the home icon shows the cover
		// Base's tap saved.
		assertEquals("Forest/ 3 items", grid.getActionBar().getTitle());
		assertEquals(Arrays.asList("Birds at Dawn", "Forest Rain", "Wind in the Trees"),
				Arrays.asList(title(0), title(1), title(2)));
		ImageView icon = (ImageView) grid.getWindow().getDecorView().findViewById(android.R.id.home);
		assertSame(AppUtils.coverBitmap, ((BitmapDrawable) icon.getDrawable()).getBitmap());
		shadowOf(grid).clickMenuItem(android.R.id.home);
		assertTrue(grid.isFinishing());
	}

	@Test
	public void genreFilterChecksAcceptsAndCancels() {
		grid.findViewById(R.id.BtnGenre).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog title counts bosque's two genres, Nature and Rain.
		assertEquals("2 items", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		ListView genres = (ListView) dialog.findViewById(R.id.dialog_listview);
		// After each check-all or uncheck-all click the rows need idle before their boxes show the
		// new state.
		dialog.findViewById(R.id.BtnCkechAll).performClick();
		idle();
		CheckBox nature = (CheckBox) genres.getChildAt(0).findViewById(R.id.dialogCheckBox);
		CheckBox rain = (CheckBox) genres.getChildAt(1).findViewById(R.id.dialogCheckBox);
		assertTrue(nature.isChecked() && rain.isChecked());
		dialog.findViewById(R.id.BtnUnCkechAll).performClick();
		idle();
		assertFalse(nature.isChecked() || rain.isChecked());

		nature.performClick();
		// Accepting with Nature ticked filters the list to two songs and puts that count in the
		// title.
		dialog.findViewById(R.id.aceptar).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("2 Songs", grid.getActionBar().getTitle());
		assertEquals(2, ((ListView) grid.findViewById(R.id.soundGrid_listView)).getAdapter().getCount());
		assertEquals("Wind in the Trees", title(1));
		SongListAdapter adapter = (SongListAdapter) ((ListView) grid.findViewById(R.id.soundGrid_listView)).getAdapter();
		// Six copies of one song make getView build row 5, which still shows the play icon.
		adapter.setSongs(new ArrayList<Song>(Collections.nCopies(6, new Song("Rain", "", "", "Rain", "rain.ogg", ""))));
		assertEquals(R.drawable.play, resId(((ImageView) adapter.getView(5, null, null).findViewById(R.id.play)).getDrawable()));

		grid.findViewById(R.id.BtnGenre).performClick();
		dialog = ShadowDialog.getLatestDialog();
		genres = (ListView) dialog.findViewById(R.id.dialog_listview);
		idle();
		((CheckBox) genres.getChildAt(1).findViewById(R.id.dialogCheckBox)).performClick();
		// Cancel discards the tick on Rain: the reopened dialog shows it unchecked.
		dialog.findViewById(R.id.cancelar).performClick();
		assertFalse(dialog.isShowing());
		grid.findViewById(R.id.BtnGenre).performClick();
		genres = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
		idle();
		assertFalse(((CheckBox) genres.getChildAt(1).findViewById(R.id.dialogCheckBox)).isChecked());
	}

	@Test
	public void rowPlayStreamsBehindBufferingAndASecondTapStops() {
		// Spaces in the file name are sent as %20 under relajante/bosque.
		String url = Config.baseUrl + "relajante/bosque/birds%20at%20dawn.ogg";
		ImageView play = (ImageView) row(0).findViewById(R.id.play);
		play.performClick();
		// The buffering dialog shows while the stream prepares and closes once idle runs the
		// prepared callback.
		ProgressDialog buffering = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(buffering.isShowing());
		idle();
		assertFalse(buffering.isShowing());
		MediaPlayer player = players.get(players.size() - 1);
		assertTrue(player.isPlaying());
		assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
		assertEquals(R.drawable.stop, resId(play.getDrawable()));

		// A second tap stops the same player and restores the play icon.
		play.performClick();
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.play, resId(play.getDrawable()));

		play.performClick();
		idle();
		// Completion of the stream also restores the play icon, so the next tap starts a new
		// player, index 2.
		shadowOf(players.get(1)).invokeCompletionListener();
		assertEquals(R.drawable.play, resId(play.getDrawable()));
		play.performClick();
		idle();
		assertTrue(players.get(2).isPlaying());

		play.performClick();
		ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
		// After player 2 is stopped, the data source throws for this URL, and the player this tap
		// creates never plays.
		play.performClick();
		idle();
		assertFalse(players.get(3).isPlaying());
	}

	@Test
	public void stopWhileBufferingCancelsOnlyThatRowAndReleasesItsPlayer() {
		View first = row(0).findViewById(R.id.play);
		View third = row(2).findViewById(R.id.play);
		first.performClick();
		third.performClick();
		// Row 0 is stopped before idle runs its prepared callback, so its player ends released
		// while row 2's plays on.
		first.performClick();
		idle();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertTrue(players.get(1).isPlaying());

		first.performClick();
		// The stop button pressed during buffering also releases the pending player and resets row
		// 0's icon.
		grid.findViewById(R.id.stopPlaying).performClick();
		idle();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(2)).getState());
		assertEquals(R.drawable.play, resId(((ImageView) first).getDrawable()));
	}

	@Test
	public void rowPlayPrefersTheLocalCopy() throws Exception {
		storageFolder().mkdirs();
		File local = new File(storageFolder(), "forest_rain.ogg");
		// An empty file under the same name is enough for the row to play the local path instead
		// of the URL.
		new FileOutputStream(local).close();
		row(1).findViewById(R.id.play).performClick();
		idle();
		MediaPlayer player = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(local.getAbsolutePath()), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
	}

	@Test
	public void stopButtonStopsEveryRowAndListGridSetsTheBackground() {
		row(0).findViewById(R.id.play).performClick();
		row(2).findViewById(R.id.play).performClick();
		idle();
		assertTrue(players.get(0).isPlaying() && players.get(1).isPlaying());
		// stopPlaying releases every playing player at once, without waiting for idle.
		grid.findViewById(R.id.stopPlaying).performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
		assertEquals(R.drawable.play, resId(((ImageView) row(0).findViewById(R.id.play)).getDrawable()));
		row(0).findViewById(R.id.play).performClick();
		idle();
		assertTrue(players.get(2).isPlaying());
		assertEquals(R.drawable.stop, resId(((ImageView) row(0).findViewById(R.id.play)).getDrawable()));

		// list_grid gives rows the list background and changes the menu icon; a second pick
		// recreates the activity, so the controller holds a new instance.
		pick(R.id.list_grid);
		assertEquals(R.drawable.listfondo, resId(row(0).getBackground()));
		assertEquals(R.drawable.grid, resId(grid.menu.findItem(R.id.list_grid).getIcon()));
		pick(R.id.list_grid);
		idle();
		assertNotSame(grid, controller.get());
	}

	@Test
	public void ringtoneNotificationAndAlarmAreDownloadedAndMadeDefault() throws Exception {
		// Registered under the media authority, so MediaStore inserts reach this provider.
		HostProvider media = Robolectric.setupContentProvider(HostProvider.class, "media");
		String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		// Options 0 to 2 insert the downloaded copy with its matching flag and the 10000 ms
		// duration, then store the returned Uri in the setting; as inserts count up from 1, option
		// n's Uri ends in n+1.
		for (int option = 0; option < 3; option++) {
			final String setting = settings[option];
			chooseOption(1, option);
			// The setting is written off the main thread, so await polls for it.
			await(() -> Settings.System.getString(grid.getContentResolver(), setting) != null);
			ContentValues values = media.inserts.get(option);
			assertTrue(values.getAsBoolean(flags[option]));
			assertEquals(10000, (int) values.getAsInteger(MediaStore.Audio.AudioColumns.DURATION));
			assertEquals(new File(storageFolder(), "forest_rain.ogg").getAbsolutePath(),
					values.getAsString(MediaStore.MediaColumns.DATA));
			assertTrue(Settings.System.getString(grid.getContentResolver(), setting).endsWith("/" + (option + 1)));
		}
		// The saved copy must have the same length as the file under stubs/server.
		assertEquals(new File("stubs/server/relajante/bosque/forest_rain.ogg").length(),
				new File(storageFolder(), "forest_rain.ogg").length());
	}

	@Test
	public void assignToAContactWritesItsCustomRingtone() throws Exception {
		// Registered under the contacts authority, so the query and the update both reach this
		// provider.
		HostProvider contacts = Robolectric.setupContentProvider(HostProvider.class, "com.android.contacts");
		chooseOption(0, 3);
		// The contact picker starts only after the download, so await polls for it; it uses
		// request code 1.
		await(() -> shadowOf(grid).peekNextStartedActivityForResult() != null);
		IntentForResult pick = shadowOf(grid).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(1, pick.requestCode);
		shadowOf(grid).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
		assertEquals("content://com.android.contacts/contacts/7", contacts.updated.get(0).toString());
		// Raw id 17 is the provider's "1" plus the picked contact's id 7.
		assertEquals("17", contacts.updates.get(0).getAsString("raw_contact_id"));
		assertEquals(new File(storageFolder(), "birds at dawn.ogg").getAbsolutePath(),
				contacts.updates.get(0).getAsString("custom_ringtone"));
		assertEquals("Ringtone assigned to: Ana", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadSavesTheFileAndSwitchesTheFilesIcon() throws Exception {
		// Picking files switches its icon to filesoff; a finished download switches it back to
		// fileson.
		pick(R.id.files);
		assertEquals(R.drawable.filesoff, resId(grid.menu.findItem(R.id.files).getIcon()));
		chooseOption(2, 4);
		assertEquals(R.drawable.fileson, resId(grid.menu.findItem(R.id.files).getIcon()));
		File saved = new File(storageFolder(), "wind in the trees.ogg");
		// The file is written in the background, so await waits until its length equals the served
		// file's.
		await(() -> saved.length() == new File("stubs/server/relajante/bosque/wind in the trees.ogg").length());
	}

	@Test
	public void shareSendsTheLinkToTheSongsFile() {
		chooseOption(0, 5);
		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The link passes folder/file name, with spaces as %20, in the archivo parameter.
		assertEquals(Config.baseUrl + "playerRelax.php?archivo=bosque/birds%20at%20dawn.ogg",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void filesOpensAChooserAndThePickedFilePlaysAsAudio() {
		pick(R.id.files);
		IntentForResult chooser = shadowOf(grid).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		// The chooser uses request code 0; the picked Uri then comes back as a view intent typed
		// audio/ogg.
		assertEquals(0, chooser.requestCode);
		Uri picked = Uri.fromFile(new File(storageFolder(), "forest_rain.ogg"));
		shadowOf(grid).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
		Intent view = shadowOf(grid).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(picked, view.getData());
		assertEquals("audio/ogg", view.getType());
	}

	@Test
	public void everySixteenthRowTapRestartsTheCount() {
		// Each row tap counts, so after fifteen taps the direct call is the sixteenth and returns
		// 0, and the next returns 1.
		for (int tap = 0; tap < 15; tap++) {
			row(0).findViewById(R.id.play).performClick();
			idle();
		}
		assertEquals(0, grid.countClick());
		assertEquals(1, grid.countClick());
	}

	@Test
	public void checkedItemsSkipTicksPastTheLabels() {
		List<Boolean> checks = new ArrayList<Boolean>();
		// Index 1 is Rain's tick, and index 3 lies past the two labels and is skipped, so only
		// Rain comes back.
		AppUtils.fillBooleanList(checks, 2);
		checks.set(1, true);
		checks.set(3, true);
		CheckBoxAdapter adapter = new CheckBoxAdapter(grid, Arrays.asList("Nature", "Rain"), checks);
		assertEquals(Arrays.asList("Rain"), adapter.getCheckedItems());
	}

	@Test
	public void failedDownloadLeavesNoFile() {
		// A name the server lacks gives back a File that does not exist.
		File file = AppUtils.downloadFile("missing.ogg", "bosque", grid);
		assertFalse(file.exists());
	}
}
