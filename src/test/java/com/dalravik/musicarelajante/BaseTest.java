/*
 * Robolectric tests of the home screen, Base, and the database layer behind it. Each test first
 * runs SplashScreen, which fills the shared AppUtils.covers list, and then builds Base, whose grid
 * and list are driven by taps and menu clicks. Started activities are read from the application's
 * queue of started intents, one per call, so the reads must follow the order the screens start
 * them. The query tests call DatabaseQueries directly on the helper's writable database to check
 * filters, distinct values and empty tables.
 */
package com.dalravik.musicarelajante;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalravik.musicarelajante.b.AppUtils;
import com.dalravik.musicarelajante.b.Song;
import com.dalravik.musicarelajante.b.SongFilter;
import com.dalravik.musicarelajante.d.DatabaseQueries;
import com.dalravik.musicarelajante.d.RelaxDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseTest {
	private Base base;

	@Before
	public void openBase() {
		Robolectric.buildActivity(SplashScreen.class).setup();
		base = Robolectric.buildActivity(Base.class).setup().get();
	}

	/**
	 * Inflates the adapter's row for position with no recycled view and reads the TextView with
	 * the given id, so the text is checked as the adapter builds it, whether or not the row is on
	 * screen.
	 */
	private static String text(AdapterView<?> view, int position, int id) {
		View row = view.getAdapter().getView(position, null, view);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Pops the oldest queued intent, or null when none is queued; each call consumes one.
	 */
	private Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void splashLoadsTheCoversThenOpensBaseAfterItsDelay() throws Exception {
		// Clearing the static list makes the splash created next load the covers again, so the
		// checks read what this splash loaded and not what openBase left.
		AppUtils.covers = null;
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		assertEquals(8, AppUtils.covers.size());
		assertEquals("bosque", AppUtils.covers.get(0).getName());
		assertNotNull(AppUtils.covers.get(0).getBitmap());
		assertNull(nextStarted());
		// This wall-clock wait must outlast the splash's delay; with a shorter wait the queue is
		// still empty and home is null.
		Thread.sleep(3500);
		Intent home = nextStarted();
		assertEquals(Base.class.getName(), home.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// Base is built from the intent the splash sent, and its labels are printed rather than
		// asserted.
		GridView grid = (GridView) Robolectric.buildActivity(Base.class, home).setup().get().findViewById(R.id.gridview);
		StringBuilder shown = new StringBuilder("Base shows:");
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			shown.append(' ').append(text(grid, i, R.id.item_text));
		}
		System.out.println(shown);
	}

	@Test
	public void gridShowsEveryFolderWithItsLabel() {
		GridView grid = (GridView) base.findViewById(R.id.gridview);
		assertEquals(8, grid.getAdapter().getCount());
		assertEquals("Forest", text(grid, 0, R.id.item_text));
		assertEquals("Storm", text(grid, 7, R.id.item_text));
	}

	@Test
	public void listGridSwitchesToTheListWithSongCountsAndBack() {
		GridView grid = (GridView) base.findViewById(R.id.gridview);
		ListView list = (ListView) base.findViewById(R.id.listView);
		// The same list_grid item toggles both ways: the first click shows the list, the second
		// restores the grid.
		shadowOf(base).clickMenuItem(R.id.list_grid);
		assertEquals(View.GONE, grid.getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals("Classical", text(list, 2, R.id.item_text));
		// The count text has two spaces between the number and the word.
		assertEquals("2  items", text(list, 2, R.id.number_items));
		shadowOf(base).clickMenuItem(R.id.list_grid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void tapOnAFolderOpensItsSongs() {
		GridView grid = (GridView) base.findViewById(R.id.gridview);
		// Grid position 3 is folder gong; the tap also leaves that folder's cover in
		// AppUtils.coverBitmap.
		grid.performItemClick(null, 3, 0);
		Intent intent = nextStarted();
		assertEquals(SoundGrid.class.getName(), intent.getComponent().getClassName());
		assertEquals("gong", intent.getStringExtra("folder"));
		assertEquals(AppUtils.covers.get(3).getBitmap(), AppUtils.coverBitmap);

		shadowOf(base).clickMenuItem(R.id.list_grid);
		ListView list = (ListView) base.findViewById(R.id.listView);
		list.performItemClick(null, 6, 0);
		assertEquals("sexo", nextStarted().getStringExtra("folder"));
	}

	@Test
	public void actionSettingsOpensAbout() {
		shadowOf(base).clickMenuItem(R.id.action_settings);
		assertEquals(AcercaDE.class.getName(), nextStarted().getComponent().getClassName());
		assertNotNull(Robolectric.buildActivity(AcercaDE.class).setup().get());
	}

	@Test
	public void songQueriesOrEveryFilterValueAndListDistinctValues() {
		// Values within one field are ORed, so Rain alone gives heavy_rain.ogg first, while Rain
		// plus Thunder gives three songs.
		SQLiteDatabase database = RelaxDatabaseHelper.getInstance(base).getWritableDatabase();
		SongFilter filter = new SongFilter();
		filter.setGenres(Arrays.asList("Rain"));
		assertEquals("heavy_rain.ogg", DatabaseQueries.querySongs(database, filter, "tormenta").get(0).getFileName());
		filter.setGenres(Arrays.asList("Rain", "Thunder"));
		assertEquals(3, DatabaseQueries.querySongs(database, filter, "tormenta").size());
		filter.setGenres(Arrays.asList("Thunder"));
		// With Thunder as the genre and Heavy Rain as the name, all three songs match and come
		// back in title order.
		filter.setNames(Arrays.asList("Heavy Rain"));
		List<Song> songs = DatabaseQueries.querySongs(database, filter, "tormenta");
		assertEquals(Arrays.asList("Distant Thunder", "Heavy Rain", "Storm at Sea"),
				Arrays.asList(songs.get(0).getTitle(), songs.get(1).getTitle(), songs.get(2).getTitle()));

		SongFilter languagesOnly = new SongFilter();
		// Adding to the list returned by getLanguages changes the filter itself, so language alone
		// selects sexo's two songs.
		languagesOnly.getLanguages().add("none");
		assertEquals(2, DatabaseQueries.querySongs(database, languagesOnly, "sexo").size());

		assertEquals(Arrays.asList("Nature", "Rain"), DatabaseQueries.queryDistinctValues(database, "Genre", "bosque"));
		assertEquals(Arrays.asList("Relax bosque"), DatabaseQueries.queryDistinctValues(database, "Album", "bosque"));
	}

	@Test
	public void queriesOnEmptyTablesGiveEmptyLists() {
		SQLiteDatabase database = RelaxDatabaseHelper.getInstance(base).getWritableDatabase();
		// The transaction is never marked successful, so endTransaction rolls the deletes back.
		database.beginTransaction();
		try {
			database.delete("bosque", null, null);
			database.delete("folders", null, null);
			assertTrue(DatabaseQueries.queryCovers(database, "bosque", base).isEmpty());
			assertTrue(DatabaseQueries.queryDistinctValues(database, "Genre", "bosque").isEmpty());
			assertTrue(DatabaseQueries.queryFolders(database, base).isEmpty());
		} finally {
			database.endTransaction();
		}
	}

	@Test
	public void genreLabelIgnoresCaseAndKnowsNoOtherFolder() {
		// Case is ignored in the folder name, and a name that is not a folder gives null.
		assertEquals("Storm", AppUtils.getGenreLabel("TORMENTA", base));
		assertNull(AppUtils.getGenreLabel("jazz", base));
	}
}
