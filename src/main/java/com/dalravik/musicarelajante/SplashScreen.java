/*
 * Loads the folder list into the static AppUtils.covers while the splash layout shows, then after
 * splashDelay milliseconds starts Base and finishes itself, so Back does not return here.
 */
package com.dalravik.musicarelajante;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.dalravik.musicarelajante.d.DatabaseQueries;
import com.dalravik.musicarelajante.d.RelaxDatabaseHelper;
import com.dalravik.musicarelajante.b.AppUtils;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends Activity {
	// Splash screen timer
	private long splashDelay = 3000; // 3 seconds

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		System.gc();
		RelaxDatabaseHelper dbHelper = RelaxDatabaseHelper
				.getInstance(getBaseContext());
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		// Base builds its grid and list from this list.
		AppUtils.covers = DatabaseQueries.queryFolders(database, getBaseContext());
		// java.util.Timer runs this task on its own background thread, not the UI thread, so
		// startActivity and finish are called from that thread.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Intent mainIntent = new Intent().setClass(
						SplashScreen.this, Base.class);
				startActivity(mainIntent);				
				finish();
				
			}
		};

		// Open the main screen once the splash delay has passed.
		Timer timer = new Timer();
		timer.schedule(task, splashDelay);

	}

}
