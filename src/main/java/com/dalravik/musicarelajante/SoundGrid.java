/*
 * Lists the songs of one folder, passed in the "folder" extra, and plays or stops them through
 * SongListAdapter. The user can narrow the list by genre, open downloaded files, or start Player
 * with the current list. onCreate reads the folder, queries its genres and songs from the
 * database, and builds the adapter; the genre dialog reruns the query through a SongFilter and
 * pushes the new list into the same adapter. As the DownloadListener handed to the adapter, the
 * activity lights the files menu icon when a download starts, and opens the contact picker when
 * one finishes so the file can become that contact's ringtone. It also counts clicks toward an
 * interstitial. Data comes from Base and goes to Player through static AppUtils fields.
 */
package com.dalravik.musicarelajante;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalravik.musicarelajante.adapter.CheckBoxAdapter;
import com.dalravik.musicarelajante.adapter.SongListAdapter;
import com.dalravik.musicarelajante.d.CoverItem;
import com.dalravik.musicarelajante.d.DatabaseQueries;
import com.dalravik.musicarelajante.d.RelaxDatabaseHelper;
import com.dalravik.musicarelajante.c.DownloadListener;
import com.dalravik.musicarelajante.player.Player;
import com.dalravik.musicarelajante.b.AppUtils;
import com.dalravik.musicarelajante.b.Config;
import com.dalravik.musicarelajante.b.Song;
import com.dalravik.musicarelajante.b.SongFilter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SoundGrid extends Activity implements OnClickListener,
		DownloadListener {
	// Model
	SQLiteDatabase database;
	RelaxDatabaseHelper dbHelper;
	// controller
	SongListAdapter songAdapter;
	MediaPlayer mediaPlayer;
	// others
	private DownloadListener fileCallback;
	private ActionBar actionBar = null;
	private InterstitialAd interstitialAd;
	private SongFilter filter;
	/**
	 * Holds the file from the last onDownloaded until the contact picker returns; onActivityResult
	 * writes its absolute path as that contact's ringtone.
	 */
	private File ringtoneFile;
	
	private Activity activity;
	// variables of state
	private int viewMode;
	/**
	 * The folder name from the intent's "folder" extra. The genre and song queries and the adapter
	 * are all scoped by it, and Player receives it through AppUtils.lastPath.
	 */
	private String folderPath;
	/**
	 * Counts countClick calls. It resets to 0 once it passes 15.
	 */
	private int clickCount;
	/**
	 * Set in onCreateOptionsMenu and read by setMenuItemIcon, so icon changes depend on the menu
	 * having been created first.
	 */
	Menu menu;

	/**
	 * Shows a checkbox list of filterValues whose states live in checkedFilter. The adapter and
	 * the check-all and uncheck-all buttons all write into that same list, so for genres the
	 * selection carries over between openings unless Cancel clears it. filterType chooses which
	 * SongFilter field Accept fills.
	 */
	private void showFilterDialog(final List<String> filterValues,
			final List<Boolean> checkedFilter, final String filterType) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogView = getLayoutInflater().inflate(
				R.layout.dialog_filtro, null);
		ListView lv = (ListView) dialogView.findViewById(R.id.dialog_listview);
		final TextView title = (TextView) dialogView.findViewById(R.id.title);
		ImageButton btnCheckAll = (ImageButton) dialogView
				.findViewById(R.id.BtnCkechAll);
		ImageButton btnUnCheckAll = (ImageButton) dialogView
				.findViewById(R.id.BtnUnCkechAll);
		Button aceptar = (Button) dialogView.findViewById(R.id.aceptar);
		Button cancelar = (Button) dialogView.findViewById(R.id.cancelar);
		final Resources res = getResources();
		// The title is the count followed by the Values string, with no space added; for example,
		// 12 values gives "12" directly followed by that text.
		title.setText(filterValues.size() + res.getString(R.string.Values));
		builder.setView(dialogView);
		final CheckBoxAdapter checkBoxAdapter = new CheckBoxAdapter(this,
				filterValues, checkedFilter);
		lv.setAdapter(checkBoxAdapter);

		btnCheckAll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Every checkbox state is set in place, and notifyDataSetChanged redraws the rows
				// from it; uncheck-all below works the same way with false.
				for (int i = 0; i < checkedFilter.size(); ++i) {
					checkedFilter.set(i, true);
				}
				checkBoxAdapter.notifyDataSetChanged();
			}
		});
		btnUnCheckAll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				for (int i = 0; i < checkedFilter.size(); ++i) {
					checkedFilter.set(i, false);
				}
				checkBoxAdapter.notifyDataSetChanged();
			}
		});

		final AlertDialog dialog = builder.create();
		// A fresh SongFilter is created on each opening, so Accept queries with only the list
		// chosen in this dialog, and selections applied earlier are dropped.
		filter = new SongFilter();
		aceptar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (filterType.equals("nombre")) {
					filter.setNames(checkBoxAdapter.getCheckedItems());
					AppUtils.resetBooleanList(nameChecks);
					AppUtils.resetBooleanList(genreChecks);
				}
				if (filterType.equals("Album")) {
					filter.setAlbums(checkBoxAdapter.getCheckedItems());
					AppUtils.resetBooleanList(albumChecks);
					AppUtils.resetBooleanList(genreChecks);
				}
				// The Genre path, the one the Genre button opens, only stores the checked genres;
				// unlike the other two types, it leaves the check states as they are.
				if (filterType.equals("Genre")) {
					filter.setGenres(checkBoxAdapter.getCheckedItems());
				}

				// The songs field is replaced, so Play in onClick hands Player the filtered list,
				// and the title shows the new count, for example "7 " followed by the Songs text.
				songs = DatabaseQueries.querySongs(database,
						filter, folderPath);
				actionBar
						.setTitle(songs.size() + " " + res.getString(R.string.Songs));
				songAdapter.setSongs(songs);
				dialog.dismiss();
			}
		});

		cancelar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel clears every check and restores the filter's three lists from the
				// activity's fields. It does not re-query, so songs keeps its last filtered
				// contents.
				AppUtils.resetBooleanList(checkedFilter);
				filter.setAlbums(albumNames);
				filter.setNames(nameValues);
				filter.setGenres(genres);
				songAdapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private List<Song> songs;
	private List<CoverItem> folders;
	private List<String> nameValues, albumNames, genres, filterValues;
	private List<Boolean> nameChecks, albumChecks, genreChecks;
	private ListView songListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sound_grid);
		Bundle b = getIntent().getExtras();
		// folderPath must be set before initData, which scopes its genre and song queries by it.
		folderPath = b.getString("folder");
		// conexiones bases de datos
		dbHelper = RelaxDatabaseHelper.getInstance(getBaseContext());
		database = dbHelper.getWritableDatabase();
		// initButtons routes the buttons to onClick; initData fills genres, genreChecks and songs,
		// which the adapter and title below need.
		initButtons();
		initData();
		viewMode = 1;
		initAds();
		actionBar = getActionBar();
		activity = this;
		final Resources res = getResources();
		fileCallback = this;

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		folders = DatabaseQueries.queryCovers(database, folderPath,
				getApplicationContext());
		songListView = (ListView) findViewById(R.id.soundGrid_listView);

		// The adapter receives this activity as its DownloadListener through fileCallback, which
		// is how download and click events reach it.
		songAdapter = new SongListAdapter(activity, songs, fileCallback,
				folderPath);
		songListView.setAdapter(songAdapter);
		// The title is the folder's genre label, a slash, then the song count and the Values text.
		actionBar.setTitle(
				AppUtils.getGenreLabel(folderPath, getApplicationContext())
						+ "/ " + songs.size() + res.getString(R.string.Values));
	}

	/**
	 * Starts from an empty SongFilter, so the first song query covers the whole folder.
	 * genreChecks gets one entry per distinct genre, which matches the dialog's rows by index.
	 */
	private void initData() {
		dbHelper = RelaxDatabaseHelper.getInstance(getBaseContext());
		database = dbHelper.getWritableDatabase();
		filterValues = new ArrayList<String>();
		filter = new SongFilter();
		genres = DatabaseQueries.queryDistinctValues(database, "Genre",
				folderPath);
		genreChecks = new ArrayList<Boolean>();
		AppUtils.fillBooleanList(genreChecks, genres.size());
		songs = DatabaseQueries.querySongs(database, filter, folderPath);
	}

	/**
	 * Follows the same pattern as Base: the interstitial shows itself from onAdLoaded, and
	 * countClick also calls showInterstitial.
	 */
	private void initAds() {
		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("YOUR_SOUNDGRID_INTERSTITIAL_AD_UNIT_ID");
		AdRequest adRequestinter = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequestinter);

		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				showInterstitial();
			}
		});
	}

	private void initButtons() {
		Button genre = (Button) findViewById(R.id.BtnGenre);
		ImageButton play = (ImageButton) findViewById(R.id.btnplayer);
		ImageButton stop = (ImageButton) findViewById(R.id.stopPlaying);
		// The tags are the op codes onClick switches on: 3 opens the genre filter, 5 starts the
		// player and 6 stops playback.
		genre.setTag(3);
		play.setTag(5);
		stop.setTag(6);
		genre.setOnClickListener(this);
		play.setOnClickListener(this);
		stop.setOnClickListener(this);
	}

	private AdView adView;

	/**
	 * Needs the menu from onCreateOptionsMenu; onDownloadStarted and the files menu case use it to
	 * switch the files icon on and off.
	 */
	public void setMenuItemIcon(int id, int resId) {
		MenuItem item = menu.findItem(id);
		item.setIcon(resId);
	}	

	@Override
	public void onDownloaded(File file) {
			ringtoneFile = file;			
			// Request code 1 routes the picked contact to the ringtone branch of onActivityResult.
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, 1);	
	}

	@Override
	public int countClick() {
		Log.e("numero clicks", String.valueOf(clickCount));
		++clickCount;
		if (clickCount > 15) {
			showInterstitial();
			clickCount = 0;
		}
		return clickCount;
	}

	@Override
	public void onDownloadStarted() {
		setMenuItemIcon(R.id.files, R.drawable.fileson);
	}

	public void showInterstitial() {
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// On RESULT_OK, looks up the raw contact id for the picked contact, then writes
		// custom_ringtone with ringtoneFile's path to that contact. Any exception is logged and
		// shown as a toast rather than ending the activity.
		case 1:
			if (resultCode == RESULT_OK) {
				try {
					// Get the contact URI for the selected contact
					Uri contactUri = data.getData();
					// The last path segment of the picked contact's URI is the contact id; the raw
					// contact id is read from that contact's raw contact.
					Cursor raw = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
							new String[] { ContactsContract.RawContacts._ID },
							ContactsContract.RawContacts.CONTACT_ID + "=?",
							new String[] { contactUri.getLastPathSegment() }, null);
					raw.moveToFirst();
					String rawContactId = raw.getString(0);
					raw.close();
					final String[] projection = new String[] {
							ContactsContract.Contacts._ID,
							ContactsContract.Contacts.DISPLAY_NAME,
							ContactsContract.Contacts.HAS_PHONE_NUMBER };
					Cursor c = getContentResolver().query(contactUri,
							projection, null, null, null);
					c.moveToFirst();
					String contactId = c.getString(c
							.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
					String contactName = c
							.getString(c
									.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
					// The update targets Contacts.CONTENT_URI with the contact id read from the
					// picked row appended.
					Uri lookupUri = Uri.withAppendedPath(
							ContactsContract.Contacts.CONTENT_URI, contactId);
					c.close();
					ContentValues contentValues = new ContentValues();
					contentValues.put("raw_contact_id", rawContactId);	
					contentValues.put("custom_ringtone",
					ringtoneFile.getAbsolutePath());
					getContentResolver().update(lookupUri, contentValues,null,null);
					Log.e("archivo", ringtoneFile.getAbsolutePath());
					Toast.makeText(this, "Ringtone assigned to: " + contactName, Toast.LENGTH_LONG).show();	
				} catch (Exception e) {
					Log.e("error", e.toString());
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG)
							.show();
				}
			}
			break;

		// The files chooser, opened with request code 0, returns a URI that is opened for viewing
		// as audio/ogg; a null intent or URI does nothing.
		case 0:
			if (data != null) {
				Uri ur = data.getData();
				final Intent i = new Intent(Intent.ACTION_VIEW);
				if (ur != null) {
					i.setDataAndType(ur, "audio/ogg");
					startActivity(i);
				}
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// The tags come from initButtons; a view without an Integer tag would fail this cast.
		int op = (Integer) v.getTag();
		switch (op) {
		case 3:
			showFilterDialog(genres, genreChecks, "Genre");
			break;

		case 5:
			// Player reads the current, possibly filtered, song list and folder from these static
			// fields, so they are set before startActivity.
			AppUtils.songs = songs;
			Intent play = new Intent(this, Player.class);
			AppUtils.lastPath = folderPath;
			startActivity(play);
			break;

		case 6:
			songAdapter.stopAll();
			break;

		default:
			break;

		}
		// Runs after every case, so the rows' play icons are reset whichever button was pressed.
		songAdapter.resetPlayIcons();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		actionBar = getActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		getMenuInflater().inflate(R.menu.sound_grid, menu);
		Resources res = getResources();

		// The icon is the cover bitmap that Base stored in AppUtils.coverBitmap before starting
		// this activity.
		BitmapDrawable drawable = new BitmapDrawable(res, AppUtils.coverBitmap);
		getActionBar().setIcon(drawable);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Stops the adapter's playback and releases this activity's MediaPlayer before the
		// activity is destroyed.
		songAdapter.stopAll();
		mediaPlayer.release();
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		switch (id) {
		case R.id.files:
			// Points the chooser at the public external folder named by Config.storageFolder; its
			// result comes back as request code 0.
			Uri uri = Uri.fromFile(Environment
					.getExternalStoragePublicDirectory(Config.storageFolder));
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setDataAndType(uri, "application/file");
			startActivityForResult(Intent.createChooser(intent, "Open folder"),
					0);
			// The files icon turns off when the chooser opens, and onDownloadStarted turns it back on.
			setMenuItemIcon(R.id.files, R.drawable.filesoff);
			break;

		case R.id.action_settings:
			startActivity(new Intent(getApplicationContext(), AcercaDE.class));
			break;
		case R.id.list_grid:
			// Going from mode 1 to 2 only changes the row background. Going back to 1 rebuilds the
			// activity, and onCreate builds a new adapter, which drops that background and the
			// genre filter. Before Honeycomb, recreate is not used; the same intent is restarted
			// with animations turned off.
			if (viewMode == 1) {
				item.setIcon(R.drawable.grid);
				songAdapter.setBackgroundRes(R.drawable.listfondo);
				viewMode = 2;
			} else {
				item.setIcon(R.drawable.list);
				viewMode = 1;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					recreate();
				} else {
					Intent intent2 = getIntent();
					intent2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					finish();
					overridePendingTransition(0, 0);
					startActivity(intent2);
					overridePendingTransition(0, 0);
				}
			}
			break;
		case android.R.id.home:
			// Up closes this screen by finishing it.
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

}
