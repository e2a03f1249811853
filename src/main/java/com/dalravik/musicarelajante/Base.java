/*
 * Shows the folders stored in the SQLite database as both a grid and a list, with only one visible
 * at a time, and opens SoundGrid for the folder the user taps. onCreate builds both adapters from
 * the static AppUtils.covers list, so the two views show the same items. The action-bar toggle
 * swaps their visibility, and viewMode records which one is showing. A banner ad and an
 * interstitial are requested on creation, and the interstitial is shown as soon as it finishes
 * loading.
 */
package com.dalravik.musicarelajante;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.dalravik.musicarelajante.adapter.CountItemAdapter;
import com.dalravik.musicarelajante.adapter.ItemAdapter;
import com.dalravik.musicarelajante.d.CoverItem;
import com.dalravik.musicarelajante.d.DatabaseQueries;
import com.dalravik.musicarelajante.d.RelaxDatabaseHelper;
import com.dalravik.musicarelajante.b.AppUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class Base extends Activity {
	private ActionBar actionBar = null;
	/**
	 * 1 means the grid is showing and 2 means the list; onOptionsItemSelected flips it together
	 * with the views' visibility.
	 */
	private int viewMode;
	private GridView gridView;
	private InterstitialAd interstitialAd;
	private ListView listView;
	private AdView adView;
	private Menu menu;

	/**
	 * Requests the banner in the layout's adView and builds an interstitial. The listener calls
	 * showInterstitial from onAdLoaded, so the interstitial appears by itself once loading
	 * finishes rather than waiting for a user action.
	 */
	private void loadAds() {
		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("YOUR_BASE_INTERSTITIAL_AD_UNIT_ID");
		AdRequest interstitialRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(interstitialRequest);

		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {				
				showInterstitial();
			}
		});
		
	}

	/**
	 * The isLoaded check guards show, so a call made before loading completes does nothing.
	 */
	public void showInterstitial() {
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);
		// setContentView must already have run, because loadAds looks up adView in this layout.
		loadAds();
		viewMode = 1;
		gridView = (GridView) findViewById(R.id.gridview);
		RelaxDatabaseHelper dbHelper = RelaxDatabaseHelper
				.getInstance(getBaseContext());
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		if (AppUtils.covers != null)
			AppUtils.covers = DatabaseQueries.queryFolders(database,
					getBaseContext());
		// Both adapters take the same covers list, one with the grid row layout and one with the
		// list row layout, so switching views never re-queries the database.
		final ItemAdapter itemAdapter = new ItemAdapter(
				Base.this, R.layout.row_grid, AppUtils.covers);
		final CountItemAdapter countAdapter = new CountItemAdapter(Base.this,
				R.layout.row_list, AppUtils.covers);
		gridView.setAdapter(itemAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// The folder name goes in the "folder" extra. The cover bitmap goes through the
				// static AppUtils.coverBitmap, which SoundGrid reads for its action bar icon, so
				// it must be set before startActivity.
				Intent intent = new Intent(Base.this, SoundGrid.class);
				intent.putExtra("folder",
						((CoverItem) itemAdapter.getItem(position)).getName());
				AppUtils.coverBitmap = ((CoverItem) itemAdapter
						.getItem(position)).getBitmap();
				startActivity(intent);
			}
		});
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(countAdapter);
		// Uses the same handoff as the grid click, a folder name extra plus the static
		// coverBitmap, but reads the item from this list's adapter.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				Intent intent = new Intent(Base.this, SoundGrid.class);
				intent.putExtra("folder",
						((CoverItem) countAdapter.getItem(position)).getName());
				AppUtils.coverBitmap = ((CoverItem) countAdapter
						.getItem(position)).getBitmap();
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		actionBar = getActionBar();

		if (actionBar != null) {
			// Shows the up arrow; the home case in onOptionsItemSelected consumes the tap without
			// navigating.
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.base, menu);
		getActionBar().setIcon(R.drawable.icon);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		switch (id) {
		case R.id.action_settings:
			startActivity(new Intent(getApplicationContext(), AcercaDE.class));
			break;

		case android.R.id.home:

			break;

		case R.id.list_grid:
			// Example: from the starting grid (viewMode 1), a tap hides the grid, shows the list,
			// sets the icon to grid so it names the view the next tap returns to, and stores 2. A
			// second tap reverses all three.
			if (viewMode == 1) {
				item.setIcon(R.drawable.grid);
				gridView.setVisibility(ListView.GONE);
				listView.setVisibility(ListView.VISIBLE);
				viewMode = 2;
			} else {
				item.setIcon(R.drawable.list);
				gridView.setVisibility(ListView.VISIBLE);
				listView.setVisibility(ListView.GONE);
				viewMode = 1;
			}
			break;

		// Items not handled above go to the default handling; the handled cases break out of the
		// switch to return true.
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
